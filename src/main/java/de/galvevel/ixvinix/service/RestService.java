package de.galvevel.ixvinix.service;

import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.businessarea.BusinessAreaService;
import de.galvevel.ixvinix.service.controlrun.ControlRunService;
import de.galvevel.ixvinix.service.exportscript.ExportSheetScriptService;
import de.galvevel.ixvinix.service.project.ProjectService;
import de.galvevel.ixvinix.service.runshell.RunShellService;
import de.galvevel.ixvinix.service.setbatchnextstartdate.SetBatchNextStartDateService;
import de.galvevel.ixvinix.service.tree.TreeWriteService;
import de.galvevel.ixvinix.service.tree.artifact.ArtifactService;
import de.galvevel.ixvinix.service.usage.UsageService;
import de.galvevel.ixvinix.service.validate.ValidateService;
import de.galvevel.ixvinix.service.validatesheet.ValidateSheetService;
import de.galvevel.ixvinix.service.waitforstatus.WaitForStatusService;
import de.ixvinix.errorhandling.IxvinixException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads one request of POST /service, hands it to the service method named by its command and
 * answers the response as JSON.
 */
@Service
public class RestService {

	private static final String CLASS = "RESTSERVICE";

	@Autowired
	private TreeWriteService treeWriteService;

	@Autowired
	private ArtifactService artifactService;

	@Autowired
	private ExportSheetScriptService exportSheetScriptService;

	public String processRequests(String method, String jsonBody, String authorization) throws Exception {
		ServerRequest request = JsonMapper.getMapper().readValue(jsonBody, ServerRequest.class);
		ServerResponse response;
		try {
			response = dispatch(request);
		} catch (Exception e) {
			Log.writeInfo(CLASS, request.getCommand(), e);
			response = ServerResponse.exceptionResponse(request.getRequestId(), -1, method, e, String.valueOf(e.getMessage()));
			if (e instanceof IxvinixException ie) {
				response.setIxvinixError(ie.getError());
			}
		}
		return JsonMapper.toJson(response);
	}

	private ServerResponse dispatch(ServerRequest request) throws Exception {
		String command = String.valueOf(request.getCommand());
		return switch (command) {
			case "readBusinessAreas" -> BusinessAreaService.readBusinessAreas(request);
			case "controlRun" -> ControlRunService.controlRun(request);
			case "readProject" -> ProjectService.readProject(request);
			case "readAllProjects" -> ProjectService.readAllProjects(request);
			case "saveProject" -> ProjectService.saveProject(request);
			case "saveProjectElements" -> ProjectService.saveProjectElements(request);
			case "readProjectElements" -> ProjectService.readProjectElements(request);
			case "readDeletedProject" -> ProjectService.readDeletedProject(request);
			case "waitForStatus" -> WaitForStatusService.executeService(request);
			case "setBatchNextStartDate" -> SetBatchNextStartDateService.setBatchNextStartDate(request);
			case "runShell" -> new RunShellService().runShell(request);
			case "addTreeElement" -> treeWriteService.addTreeElement(request);
			case "deleteFolder" -> treeWriteService.deleteFolder(request);
			case "readArtifactByEditTime" -> artifactService.readArtifactByEditTime(request);
			case "deleteArtifact" -> artifactService.deleteArtifact(request);
			case "readUsageMetadata" -> UsageService.readUsageMetadata(request);
			case "readUsage" -> UsageService.readUsage(request);
			case "exportSheet" -> exportSheetScriptService.exportSheet(request);
			case "exportSheetScript" -> exportSheetScriptService.exportSheetScript(request);
			case "exportDeleteSheetScript" -> exportSheetScriptService.exportDeleteSheetScript(request);
			case "readSheet" -> exportSheetScriptService.readSheet(request);
			case "exportSheetFolderScript" -> exportSheetScriptService.exportSheetFolderScript(request);
			case "exportDsRepositoryScript" -> exportSheetScriptService.exportDsRepositoryScript(request);
			case "readConnections" -> exportSheetScriptService.readConnections(request);
			case "exportConnectionScript" -> exportSheetScriptService.exportConnectionScript(request);
			case "validate" -> ValidateService.validate(request);
			case "validateSheet" -> ValidateSheetService.validateSheet(request);
			default -> ServerResponse.errorResponse(request.getRequestId(), -1, "RestService", "Unknown command: " + command, null);
		};
	}
}
