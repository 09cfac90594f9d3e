package de.galvevel.ixvinix.executor;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.entity.module.ModuleRequestPayload;
import de.galvevel.ixvinix.entity.sheet.Sheet;
import de.galvevel.ixvinix.entity.sheet.SheetNode;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.modules.ixvinixDebugOutput;
import de.galvevel.ixvinix.modules.ixvinixProgramCall;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;

/**
 * This class implements the actual execution of an action.
 *
 */
public class SQTSExecutor implements ixvinixDebugOutput {

	/**
	 * This will write a information to the log.
	 *
	 * @param where identifies the position where it is written from
	 * @param what the information
	 */
	public void writeInfo(String where, String what) {
		Log.writeInfo("EXECUTOR", where, what);
	}

	/**
	 * Do the actual execution.
	 *
	 * @param request The request that will be passed to the subprogram
	 * @return The subprograms output is returned as response
	 * @throws Exception
	 */
	public ServerResponse execute(ServerRequest request) throws Exception {

		ModuleRequestPayload payload = request.getPayload(ModuleRequestPayload.class);
		Sheet sheet = payload.getSheet();
		// get() throws if the payload sheet has no action node.
		SheetNode node = sheet.getNodes().stream().filter(SheetNode::isAction).findFirst().get();
		String module = node.getAttribute("module", String.class);

		writeInfo("execute", "Entering with command " + request.getCommand());

		// Retrieve the module's command string

		String effectiveCommand = "undefined";

		// A module joined to its module type; the type command is a template in which
		// ${module_command} is replaced by the module's own command.
		String sqlModuleCommandQuery = "SELECT m.module, m.module_command, t.module_type_command FROM vv_sqts_module m, vv_sqts_module_type t "
				+ "WHERE m.module_type_id = t.module_type_id AND m.module = ?";
		try (DsProxyConnection dbConRepositoryDb = DsProxyConnection.getPooledConnection(0L);
				PreparedStatement sqlModuleCommand = dbConRepositoryDb.prepareStatement(sqlModuleCommandQuery)) {

			sqlModuleCommand.setString(1, module);

			try (ResultSet getModuleCommandSet = sqlModuleCommand.executeQuery()) {

				// If several rows match, the last row with a non-null type command decides the
				// command.
				while (getModuleCommandSet.next()) {

					String moduleCommand = getModuleCommandSet.getString("module_command");
					String moduleTypeCommand = getModuleCommandSet.getString("module_type_command");

					if (moduleTypeCommand != null) {
						// The module command is quoted, so a '$' or '\' in it is taken literally.
						effectiveCommand = moduleTypeCommand.replaceAll("\\$\\{module_command}", Matcher.quoteReplacement(moduleCommand));
						// The module command is stored on the node so the subprogram receives it
						// in the serialized sheet below.
						node.getAttributes().put("moduleCommand", moduleCommand);
					}
				}
			}
		}

		// Log the effective command that will be used to start the subprogram

		writeInfo("execute", "Effective Command: " + effectiveCommand);

		// If we have retrieved a vanilla command string then something went wrong!

		ServerResponse result;
		// The "undefined" marker remains when no row or only rows with a null type command were
		// found; error code -7 is then returned instead of starting a process.
		if ("undefined".equals(effectiveCommand)) {
			result = ServerResponse.errorResponse(request.getRequestId(), -7, "Executor", "Unknown command for module " + module, null);
		} else {

			// The payload is serialized again so the changes made to the node above reach the
			// subprogram.
			request.setPayload(JsonMapper.toJsonNode(payload));

			// Pass the request to the subprogram

			result = ixvinixProgramCall.callSubprogram(request, "Executor", "MODULE " + request.getRequestId(), effectiveCommand, this);
		}

		return result;
	}

}
