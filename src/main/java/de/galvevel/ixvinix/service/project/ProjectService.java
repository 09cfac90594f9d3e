/*
 * Serves project requests against a database through pooled connections: reading one, all or
 * soft-deleted projects, saving a project, and reading or replacing the ordered list of elements
 * that belongs to a project. Each public ServerRequest handler unpacks a typed payload and calls a
 * static helper that runs SQL. It then returns a ServerResponse that carries either the result as
 * JSON or an error. Reading elements runs one query for the element rows, then batch lookups that
 * fill names and deleted flags for artifact and sheet elements, and finally orders the rows by
 * following previous-element links from a single root. No state is kept between calls, and each
 * method opens and closes its own connection.
 */
package de.galvevel.ixvinix.service.project;

import com.fasterxml.jackson.databind.JsonNode;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.ixvinix.errorhandling.IxvinixException;
import de.galvevel.ixvinix.entity.project.ReadProjectElementsByProjectIdRequestPayload;
import de.galvevel.ixvinix.entity.project.ReadProjectRequestPayload;
import de.galvevel.ixvinix.entity.project.SaveProjectElementsRequestPayload;
import de.galvevel.ixvinix.entity.project.SaveProjectRequestPayload;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.repository.dsproject.DsProject;
import de.galvevel.ixvinix.repository.dsproject.ProjectElement;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.SequenceUtil;
import de.galvevel.ixvinix.utils.DeleteRemovedPKs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProjectService {
	
	/**
	 * Source tag passed to ServerResponse.errorResponse, so that error responses produced here
	 * carry this class's name.
	 */
	private static final String CLASS = "PROJECT_SERVICE";
	
	/**
	 * Sequence from which saveProject draws a fresh project id when the client sends a negative
	 * one.
	 */
	private static final String SEQUENCE_NAME = "sq_sqts_prj";
	
	/**
	 * Has no time or delete condition, so readAllProjects returns every row of the view in
	 * whatever order the database yields.
	 */
	private static final String READ_ALL_PROJECTS = """
		SELECT
		      project_id
		    , project_name
		    , project_description
		    , project_deployment_hint
		    , project_type_id
		FROM vv_ixvinix_project
		""";
	
	/**
	 * The second and third parameters are both bound to the same instant; when they are null,
	 * COALESCE falls back to RIGHT_NOW(). A project is therefore returned only if its validity
	 * window contains that instant and it is not flagged deleted.
	 */
	private static final String READ_PROJECT_BY_ID = """
		SELECT
		      project_id
		    , project_name
		    , project_description
		    , project_deployment_hint
		    , project_type_id
		FROM tv_ixvinix_project
		WHERE project_id = ?
		  AND sqdv_valid_from_dt <= COALESCE(CAST(? AS TIMESTAMP), RIGHT_NOW())
		  AND sqdv_valid_to_dt > COALESCE(CAST(? AS TIMESTAMP), RIGHT_NOW())
		  AND sqdv_delete_flag = 'N'
		""";
	
	/**
	 * Has no validity-window condition, so it finds a project by id as soon as any row for it
	 * carries the delete flag 'Y'.
	 */
	private static final String READ_DELETED_PROJECT_BY_ID = """
		SELECT
		      project_id
		    , project_name
		    , project_description
		    , project_deployment_hint
		    , project_type_id
		FROM tv_ixvinix_project
		WHERE project_id = ?
		AND sqdv_delete_flag = 'Y'
		""";
	
	/**
	 * The valid_filter row binds the three parameters once and is cross-joined into each branch.
	 * The first branch returns sheet elements and the second returns elements with negative ids,
	 * such as the defaults saveProject inserts; both return a null icon. The third branch returns
	 * elements that match an artifact and takes the icon of that artifact's type. UNION drops rows
	 * that are identical across branches.
	 */
	private static final String READ_PROJECT_ELEMENTS = """
		WITH valid_filter(project_id_param, valid_from_param, valid_to_param) AS (
		    SELECT CAST(? AS BIGINT),
		           COALESCE(CAST(? AS TIMESTAMP), RIGHT_NOW()),
		           COALESCE(CAST(? AS TIMESTAMP), RIGHT_NOW())
		    FROM dual
		)
		SELECT
		      el.project_id
		    , el.element_type
		    , el.element_id
		    , el.prev_element_id
		    , el.enabled
		    , CAST(null as BIGINT) as artifact_icon_id
		FROM tv_ixvinix_project_element el
		CROSS JOIN valid_filter vf
		WHERE el.project_id = vf.project_id_param
		AND el.SQDV_VALID_FROM_DT <= vf.valid_from_param
		AND el.SQDV_VALID_TO_DT > vf.valid_to_param
		AND el.SQDV_DELETE_FLAG = 'N'
		AND el.element_type = 'S'
		UNION
		SELECT
		      el.project_id
		    , el.element_type
		    , el.element_id
		    , el.prev_element_id
		    , el.enabled
		    , CAST(null as BIGINT) as artifact_icon_id
		FROM tv_ixvinix_project_element el
		CROSS JOIN valid_filter vf
		WHERE el.project_id = vf.project_id_param
		AND el.SQDV_VALID_FROM_DT <= vf.valid_from_param
		AND el.SQDV_VALID_TO_DT > vf.valid_to_param
		AND el.SQDV_DELETE_FLAG = 'N'
		AND el.element_id < 0
		UNION
		SELECT
		      el.project_id
		    , el.element_type
		    , el.element_id
		    , el.prev_element_id
		    , el.enabled
		    , ttyp.artifact_icon_id
		FROM tv_ixvinix_project_element el
		CROSS JOIN valid_filter vf
		INNER JOIN tv_ixvinix_artifact art
		    ON el.element_id = art.artifact_id
		    AND art.SQDV_VALID_FROM_DT <= vf.valid_from_param
		INNER JOIN tv_ixvinix_artifact_type ttyp
		    ON art.artifact_type_id = ttyp.artifact_type_id
		    AND ttyp.SQDV_VALID_FROM_DT <= vf.valid_from_param
		    AND ttyp.SQDV_VALID_TO_DT > vf.valid_to_param
		    AND ttyp.SQDV_DELETE_FLAG = 'N'
		WHERE el.project_id = vf.project_id_param
		AND el.SQDV_VALID_FROM_DT <= vf.valid_from_param
		AND el.SQDV_VALID_TO_DT > vf.valid_to_param
		AND el.SQDV_DELETE_FLAG = 'N'
		""";
	
	/**
	 * readArtifacts replaces the %s with one ? per id. READ_DELETED_ARTIFACT below takes the same
	 * list from a different view and keeps only rows flagged deleted.
	 */
	private static final String READ_ARTIFACT = """
		SELECT
		      artifact_id
		    , artifact_name
		    , artifact_desc
		    , artifact_type_id
		FROM vv_ixvinix_artifact
		WHERE artifact_id IN (%s)
		""";
	
	private static final String READ_DELETED_ARTIFACT = """
		SELECT
		      artifact_id
		    , artifact_name
		    , artifact_desc
		    , artifact_type_id
		FROM vd_ixvinix_artifact
		WHERE artifact_id IN (%s)
		AND sqdv_delete_flag = 'Y'
		""";
	
	/**
	 * Filled the same way as READ_ARTIFACT, by readSheets; READ_DELETED_SHEET is its counterpart
	 * for deleted sheets.
	 */
	private static final String READ_SHEET = """
		SELECT
		      sqts_diagram_group_id
		    , sqts_diagram_group_name
		FROM vv_sqts_diagram_group
		WHERE sqts_diagram_group_id IN (%s)
		""";
	
	private static final String READ_DELETED_SHEET = """
		SELECT
		      sqts_diagram_group_id
		    , sqts_diagram_group_name
		FROM vd_sqts_diagram_group
		WHERE sqts_diagram_group_id IN (%s)
		AND sqdv_delete_flag = 'Y'
		""";
	
	/**
	 * Used by saveProject for both new and existing ids; the column order matches the parameter
	 * indexes set there.
	 */
	private static final String INSERT_PROJECT = """
		INSERT INTO vv_ixvinix_project (
		      project_id
		    , project_name
		    , project_description
		    , project_deployment_hint
		    , project_type_id
		) VALUES (?, ?, ?, ?, ?)
		""";
	/**
	 * Shared by saveProjectElements and saveProject. enabled is written as 'Y' or 'N', which
	 * readProjectElement maps back to a boolean.
	 */
	private static final String INSERT_PROJECT_ELEMENT = """
		INSERT INTO vv_ixvinix_project_element (
		      project_id
		    , element_id
		    , element_type
		    , prev_element_id
		    , enabled
		) VALUES (?, ?, ?, ?, ?)
		""";
	
	/**
	 * A project missing at the requested timestamp yields an error response with code -1 rather
	 * than an exception. A null timestamp means the current time.
	 */
	public static ServerResponse readProject(ServerRequest serverRequest) throws Exception {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());
		
		ReadProjectRequestPayload payload = serverRequest.getPayload(ReadProjectRequestPayload.class);
		Long projectId = payload.getProjectId();
		LocalDateTime timeStamp = payload.getTimeStamp();
		
		DsProject project = readProject(projectId, timeStamp);
		if (project == null) {
			// Handle case where project is not found
			return ServerResponse.errorResponse(serverRequest.getRequestId(), -1, CLASS, "Project not found with ID: %d at time %s".formatted(projectId, timeStamp), null);
		}
		JsonNode jsonNode = JsonMapper.toJsonNode(project);
		serverResponse.setPayload(jsonNode);
		return serverResponse;
	}

	/**
	 * Reads the version of the project that is valid at the current time.
	 */
	public static DsProject readProject(Long projectId) throws SQLException {
		return readProject(projectId, null);
	}

	/**
	 * Binds the same instant to both window bounds, or null to both so that the query uses
	 * RIGHT_NOW(). Only the first matching row is mapped, and null is returned when no row
	 * matches.
	 */
	public static DsProject readProject(Long projectId, LocalDateTime timeStamp) throws SQLException {
		DsProject project = null;
		try (
			DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
			PreparedStatement pstmt = conn.prepareStatement(READ_PROJECT_BY_ID);
		) {
			pstmt.setLong(1, projectId);
			if (timeStamp != null) {
				pstmt.setTimestamp(2, Timestamp.valueOf(timeStamp));
				pstmt.setTimestamp(3, Timestamp.valueOf(timeStamp));
			} else {
				pstmt.setTimestamp(2, null);
				pstmt.setTimestamp(3, null);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					project = readProject(rs);
				}
			}
		}
		return project;
	}
	
	/**
	 * Maps each row of READ_ALL_PROJECTS through readProject(ResultSet); an empty table gives an
	 * empty JSON array, not an error.
	 */
	public static ServerResponse readAllProjects(ServerRequest serverRequest) throws Exception {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());
		
		List<DsProject> projects = new ArrayList<>();
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
				PreparedStatement pstmt = conn.prepareStatement(READ_ALL_PROJECTS);
				ResultSet rs = pstmt.executeQuery();) {
			while (rs.next()) {
				DsProject project = readProject(rs);
				projects.add(project);
			}
		}
		
		JsonNode jsonNode = JsonMapper.toJsonNode(projects);
		serverResponse.setPayload(jsonNode);
		return serverResponse;
	}

	/**
	 * Replaces the element list of a project in three steps: it removes stored elements whose type
	 * and id are not in the payload, inserts every payload element, and then commits once. The
	 * response carries only the request id.
	 */
	public static ServerResponse saveProjectElements(ServerRequest serverRequest) throws Exception {
		
	    ServerResponse serverResponse = new ServerResponse();
	    serverResponse.setRequestId(serverRequest.getRequestId());
	    
	    SaveProjectElementsRequestPayload payload = serverRequest.getPayload(SaveProjectElementsRequestPayload.class);
	    // A null payload or a null element list is rejected before any connection is opened.
	    if (payload == null || payload.getProjectElements() == null) {
	        return ServerResponse.errorResponse(serverRequest.getRequestId(), -1, CLASS, "Invalid project elements provided", null);
	    }
	    List<ProjectElement> elements = payload.getProjectElements();
	    Long projectId = payload.getProjectId();
	    
	    try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
	         PreparedStatement pstmt = conn.prepareStatement(INSERT_PROJECT_ELEMENT)) {
	    	
	    	// Delete all elements of this project that are not in the payload
	    	DeleteRemovedPKs deleteRemovedPKs = new DeleteRemovedPKs(null, "vv_ixvinix_project_element", "project_id = " + projectId, "element_type || ',' || element_id");
	    	// Each key is built as type, comma, id, so that it matches the SQL expression
	    	// element_type || ',' || element_id given above. For example, a sheet with id 42
	    	// becomes "S,42", which is distinct from an artifact with the same id.
	    	for (ProjectElement element : elements) {
	    		deleteRemovedPKs.add(element.getElementType() + "," + element.getElementId());
	    	}
	    	// Runs on the same connection as the inserts, so the deletion belongs to the work
	    	// committed below.
	    	deleteRemovedPKs.executeDelete(conn);
	        
	        for (ProjectElement element : elements) {
	            // The payload's projectId is written into each element, replacing any project id
	            // the client set on it.
	            element.setProjectId(projectId);
	            pstmt.setLong(1, element.getProjectId());
	            pstmt.setLong(2, element.getElementId());
	            pstmt.setString(3, element.getElementType());
	            pstmt.setLong(4, element.getPreviousElementId());
	            pstmt.setString(5, element.getEnabled() ? "Y" : "N");
	            pstmt.executeUpdate();
	        }
	        // Commit is reached only after every insert has returned; an exception before this
	        // point leaves the method without committing.
	        conn.commit();
	    }
	    return serverResponse;
	}

	/**
	 * The edit timestamp selects which version of the elements to return, and null means the
	 * current one. Failures surface as IxvinixException from the helper.
	 */
	public static ServerResponse readProjectElements(ServerRequest serverRequest) throws Exception {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());
		
		ReadProjectElementsByProjectIdRequestPayload payload = serverRequest.getPayload(ReadProjectElementsByProjectIdRequestPayload.class);
		List<ProjectElement> elements = readProjectElements(payload.getProjectId(), payload.getEditTimeStamp());

		JsonNode jsonNode = JsonMapper.toJsonNode(elements);
		serverResponse.setPayload(jsonNode);
		return serverResponse;
	}

	/**
	 * Expects a non-empty map keyed by sheet id, because an empty map would produce "IN ()";
	 * readProjectElements calls this only when sheets exist. Both statements get the same
	 * placeholder list.
	 */
	private static void readSheets(Map<Long, ProjectElement> sheetsInProjectMap, Connection conn) throws SQLException {
		String placeholders = String.join(",", Collections.nCopies(sheetsInProjectMap.size(), "?"));
		String sheetQuery = String.format(READ_SHEET, placeholders);
		String deletedSheetQuery = String.format(READ_DELETED_SHEET, placeholders);
		try (PreparedStatement sheetStmt = conn.prepareStatement(sheetQuery);
		     PreparedStatement deletedSheetStmt = conn.prepareStatement(deletedSheetQuery)) {
			// Both statements are bound in one pass over keySet, so the n-th id lands at index n
			// in each.
			int paramIndex = 1;
			for (Long sheetId : sheetsInProjectMap.keySet()) {
				sheetStmt.setLong(paramIndex, sheetId);
				deletedSheetStmt.setLong(paramIndex, sheetId);
				paramIndex++;
			}
			try (ResultSet sheetRs = sheetStmt.executeQuery()) {
				while (sheetRs.next()) {
					ProjectElement element = sheetsInProjectMap.get(sheetRs.getLong("sqts_diagram_group_id"));
					if (element != null) {
						element.setElementId(sheetRs.getLong("sqts_diagram_group_id"));
						element.setElementName(sheetRs.getString("sqts_diagram_group_name"));
						element.setDeleted(false);
					}
				}
			}
			// Runs after the active lookup, so a sheet found in both views ends up marked deleted.
			// Elements found in neither view keep the values readProjectElement gave them.
			try (ResultSet sheetRs = deletedSheetStmt.executeQuery()) {
				while (sheetRs.next()) {
					ProjectElement element = sheetsInProjectMap.get(sheetRs.getLong("sqts_diagram_group_id"));
					if (element != null) {
						element.setElementId(sheetRs.getLong("sqts_diagram_group_id"));
						element.setElementName(sheetRs.getString("sqts_diagram_group_name"));
						element.setDeleted(true);
					}
				}
			}
		}
	}

	/**
	 * Reads the version of the elements that is valid at the current time.
	 */
	public static List<ProjectElement> readProjectElements(Long projectId) throws IxvinixException {
		return readProjectElements(projectId, null);
	}

	/**
	 * Collects the rows into one list while indexing artifact ("R") and sheet ("S") elements by id
	 * in separate maps; elements of other types stay in the list without lookups. The maps hold
	 * the same objects as the list, so the lookups fill in names in place before sorting. Any
	 * failure, including a broken chain reported by sortByPreviousId, is rethrown as
	 * IxvinixException.
	 */
	public static List<ProjectElement> readProjectElements(Long projectId, LocalDateTime editTimeStamp) throws IxvinixException {
		List<ProjectElement> elements = new LinkedList<>();
		try {
			try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
					PreparedStatement pstmt = conn.prepareStatement(READ_PROJECT_ELEMENTS)) {
				pstmt.setLong(1, projectId);
				if (editTimeStamp != null) {
					pstmt.setTimestamp(2, Timestamp.valueOf(editTimeStamp));
					pstmt.setTimestamp(3, Timestamp.valueOf(editTimeStamp));
				} else {
					pstmt.setTimestamp(2, null);
					pstmt.setTimestamp(3, null);
				}
				Map<Long, ProjectElement> artifactsMap = new HashMap<>();
				Map<Long, ProjectElement> sheetsMap = new HashMap<>();
				try (ResultSet rs = pstmt.executeQuery();) {
					while (rs.next()) {
						ProjectElement element = readProjectElement(rs);
						elements.add(element);
						if (element.getElementType().equals("R"))
							artifactsMap.put(element.getElementId(), element);
						else if (element.getElementType().equals("S"))
							sheetsMap.put(element.getElementId(), element);
					}
				}
				// The emptiness checks keep the lookup queries from being built with an empty IN
				// list.
				if (!artifactsMap.isEmpty()) {
					readArtifacts(artifactsMap, conn);
				}
				if (!sheetsMap.isEmpty()) {
					readSheets(sheetsMap, conn);
				}
				// Sorting happens while the connection is still open; try-with-resources closes
				// the connection after the result has been computed.
				return sortByPreviousId(elements);
			}
		} catch (Exception exception) {
			throw new IxvinixException(IxvinixErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, "ixvinix service", "read project elements", ProjectService.class.getName(), exception);
		}
	}

	// Sort elements: previous_element_id = 0 is root, previous_element_id pointing to element_id
	private static List<ProjectElement> sortByPreviousId(List<ProjectElement> elements) {
		// Indexes each non-root element by the id it follows, so the walk finds the successor of
		// any element in one lookup. If two elements name the same predecessor, or two have 0, the
		// later one replaces the earlier, and the size check below then fails.
		Map<Long, ProjectElement> byPrev = new HashMap<>();
		ProjectElement root = null;
		for (ProjectElement e : elements)
			if (e.getPreviousElementId() == 0L)
				root = e;
			else
				byPrev.put(e.getPreviousElementId(), e);
		// An empty element list also ends here, because there is no root. readProjectElements
		// wraps this in a IxvinixException.
		if (root == null)
			throw new IllegalStateException("No root element (previousId == 0) " + elements);

		// Walk example using the defaults saveProject creates: C (id -2, previous 0) and F (id -1,
		// previous -2) give byPrev {-2: F}. The walk adds C, looks up -2 and adds F, then looks up
		// -1, finds nothing, and stops with [C, F].
		List<ProjectElement> result = new ArrayList<>();
		Long elementId = null;
		for (ProjectElement current = root; current != null; current = byPrev.get(elementId)) {
			result.add(current);
			elementId = current.getElementId();
		}
		// A shorter result means some element cannot be reached from the root, for instance
		// because its previous id names no element. The message lists what was reached and the
		// last id looked up.
		if (result.size() != elements.size()) {
			throw new IllegalStateException("Broken chain or cycle detected %d != %d".formatted(result.size(), elements.size()) + "\n" + result + " not found prev element: " + elementId);
		}
		return result;
	}

	/**
	 * Works like readSheets, but for artifact ids. An active lookup clears the deleted flag and a
	 * deleted lookup then sets it, with name and description copied from whichever matching row
	 * comes last. The map must be non-empty.
	 */
	private static void readArtifacts(Map<Long, ProjectElement> artifactsMap, Connection conn) throws SQLException {
		String placeholders = String.join(",", Collections.nCopies(artifactsMap.size(), "?"));
		String artifactQuery = String.format(READ_ARTIFACT, placeholders);
		String deletedArtifactQuery = String.format(READ_DELETED_ARTIFACT, placeholders);

		try (PreparedStatement artifactStmt = conn.prepareStatement(artifactQuery);
		     PreparedStatement deletedArtifactStmt = conn.prepareStatement(deletedArtifactQuery)) {
			// Set parameters for the artifact queries
			int paramIndex = 1;
			for (Long artifactId : artifactsMap.keySet()) {
				artifactStmt.setLong(paramIndex, artifactId);
				deletedArtifactStmt.setLong(paramIndex, artifactId);
				paramIndex++;
			}
			try (ResultSet artifactRs = artifactStmt.executeQuery()) {
				while (artifactRs.next()) {
					ProjectElement element = artifactsMap.get(artifactRs.getLong("artifact_id"));
					if (element != null) {
						element.setElementName(artifactRs.getString("artifact_name"));
						element.setElementDescription(artifactRs.getString("artifact_desc"));
						element.setDeleted(false);
					}
				}
			}
			try (ResultSet artifactRs = deletedArtifactStmt.executeQuery()) {
				while (artifactRs.next()) {
					ProjectElement element = artifactsMap.get(artifactRs.getLong("artifact_id"));
					if (element != null) {
						element.setElementName(artifactRs.getString("artifact_name"));
						element.setElementDescription(artifactRs.getString("artifact_desc"));
						element.setDeleted(true);
					}
				}
			}
		}
	}
	
	/**
	 * Maps the column set shared by the three project queries; getLong turns a null
	 * project_type_id into 0.
	 */
	private static DsProject readProject(ResultSet rs) throws SQLException {
	    DsProject project = new DsProject();
	    project.setProjectId(rs.getLong("project_id"));
	    project.setProjectName(rs.getString("project_name"));
	    project.setProjectDescription(rs.getString("project_description"));
	    project.setDeploymentHint(rs.getString("project_deployment_hint"));
	    project.setProjectTypeId(rs.getLong("project_type_id"));
	    return project;
	}
	
	/**
	 * A null artifact_icon_id, as returned by the sheet and negative-id branches, reads as 0
	 * through getLong.
	 */
	private static ProjectElement readProjectElement(ResultSet rs) throws SQLException {
	    ProjectElement element = new ProjectElement();
	    element.setProjectId(rs.getLong("project_id"));
	    element.setElementType(rs.getString("element_type"));
	    element.setElementId(rs.getLong("element_id"));
	    element.setPreviousElementId(rs.getLong("prev_element_id"));
	    element.setEnabled(rs.getString("enabled").equals("Y"));
	    element.setIconId(rs.getLong("artifact_icon_id"));
	    return element;
	}

	/**
	 * A negative project id marks a new project, which gets the next value from SEQUENCE_NAME and
	 * two default elements. Any other id is written with the same INSERT. The returned JSON
	 * carries the project with its final id, so the caller learns the assigned value.
	 */
	public static ServerResponse saveProject(ServerRequest serverRequest) throws Exception {
		
	    ServerResponse serverResponse = new ServerResponse();
	    serverResponse.setRequestId(serverRequest.getRequestId());
	    
	    SaveProjectRequestPayload payload = serverRequest.getPayload(SaveProjectRequestPayload.class);
	    
	    DsProject project = payload.getProject();
	    if (project == null) {
	        return ServerResponse.errorResponse(serverRequest.getRequestId(), -1, CLASS, "Invalid project data provided", null);
	    }
	    
	    try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
	         PreparedStatement insertProjectPstmt = conn.prepareStatement(INSERT_PROJECT);
	         PreparedStatement insertElementPstmt = conn.prepareStatement(INSERT_PROJECT_ELEMENT)) {
	    	
	    	boolean addDefaultElements = false;
	    	// initial new project
	    	if (project.getId() < 0) {
	    		// with negative (new) project id a new sequence is generated
	    		PreparedStatement nextObjectStatement = SequenceUtil.getNextObjectStatement(conn, SEQUENCE_NAME);
	    		long objectId = SequenceUtil.getNextObjectSequence(nextObjectStatement);
	    		project.setProjectId(objectId);
	    		addDefaultElements = true;
	    	}

	        insertProjectPstmt.setLong(1, project.getId());
	        insertProjectPstmt.setString(2, project.getProjectName());
	        insertProjectPstmt.setString(3, project.getProjectDescription());
	        insertProjectPstmt.setString(4, project.getDeploymentHint());
	        insertProjectPstmt.setLong(5, project.getProjectTypeId());
	        insertProjectPstmt.executeUpdate();

	        // Writes the default chain: F (id -1) follows C (id -2), and C has previous 0, so C is
	        // the root and sortByPreviousId orders them C, F. Both ids are negative, so
	        // READ_PROJECT_ELEMENTS returns them through its negative-id branch.
	        if (addDefaultElements) {
	        insertElementPstmt.setLong(1, project.getId());
	        insertElementPstmt.setLong(2, -1L);
	        insertElementPstmt.setString(3, "F");
	        insertElementPstmt.setLong(4, -2L);
	        insertElementPstmt.setString(5, "Y");
	        insertElementPstmt.executeUpdate();

	        insertElementPstmt.setLong(1, project.getId());
	        insertElementPstmt.setLong(2, -2L);
	        insertElementPstmt.setString(3, "C");
	        insertElementPstmt.setLong(4, 0L);
	        insertElementPstmt.setString(5, "Y");
	        insertElementPstmt.executeUpdate();
	        }

	        // The project row and any default elements are committed together in this single
	        // commit.
	        conn.commit();

	    }

	    JsonNode jsonNode = JsonMapper.toJsonNode(project);
	    serverResponse.setPayload(jsonNode);
	    return serverResponse;
	}

	/**
	 * Ignores any timestamp in the payload; a project with no deleted row yields an error response
	 * with code -1.
	 */
	public static ServerResponse readDeletedProject(ServerRequest serverRequest) throws IOException, SQLException {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setRequestId(serverRequest.getRequestId());
		
		ReadProjectRequestPayload payload = serverRequest.getPayload(ReadProjectRequestPayload.class);
		Long projectId = payload.getProjectId();
		
		DsProject project = readDeletedProject(projectId);
		if (project == null) {
			// Handle case where project is not found
			return ServerResponse.errorResponse(serverRequest.getRequestId(), -1, CLASS, "Project not found with ID: " + projectId, null);
		}
		JsonNode jsonNode = JsonMapper.toJsonNode(project);
		serverResponse.setPayload(jsonNode);
		return serverResponse;
	}
	
	/**
	 * Takes the first deleted row and marks the project deleted, because readProject(ResultSet)
	 * does not set that field.
	 */
	private static DsProject readDeletedProject(Long projectId) throws SQLException {
		DsProject project = null;
		try (
			DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
			PreparedStatement pstmt = conn.prepareStatement(READ_DELETED_PROJECT_BY_ID);
		) {
			pstmt.setLong(1, projectId);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					project = readProject(rs);
					project.setDeleted(true);
				}
			}
		}
		return project;
	}
	
}
