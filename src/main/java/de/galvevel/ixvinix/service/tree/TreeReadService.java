/*
 * Turns rows of the repository's folder, artifact and diagram folder views into Folder and
 * Artifact objects. One private row mapper fills folders from the shared folder query, to which
 * callers append a WHERE clause, an ORDER BY or both. readSubTreeElements builds on that mapper to
 * walk a subtree breadth first on the caller's connection. readDeployableFolder and
 * readTransformationFolder open and close their own pooled repository connection, while
 * readFolderById and readSubTreeElements leave their connection to the caller.
 */
package de.galvevel.ixvinix.service.tree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

import de.galvevel.ixvinix.log.Log;
import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.TreeElement;
import de.ixvinix.entity.tree.artifact.Artifact;

/**
 * Reads folders and artifacts of the tree from the DB.
 */
@Service
public class TreeReadService {

	/**
	 * Class tag passed to Log.writeInfo.
	 */
	private static final String CLASS = "TREEREADSERVICE";

	/** The artifact folders; has_children tells whether a folder or an artifact lies in it. */
	private static final String READ_FOLDER_SQL = """
			SELECT f.folder_id
			     , f.folder_name
			     , f.folder_parent_folder_id
			     , f.folder_attribute_type_id
			     , f.folder_attribute_value
			     , f.folder_icon_id
			     , f.folder_type_id
			     , f.folder_deletable
			     , f.folder_sorting
			     , CASE WHEN EXISTS (SELECT 1 FROM vv_ixvinix_folder c WHERE c.folder_parent_folder_id = f.folder_id)
			              OR EXISTS (SELECT 1 FROM vv_ixvinix_artifact a WHERE a.artifact_parent_id = f.folder_id)
			            THEN 'Y' ELSE 'N' END has_children
			  FROM vv_ixvinix_folder f
			""";

	private static final String READ_ARTIFACTS_OF_FOLDER_SQL = """
			SELECT artifact_id, artifact_name, artifact_desc, artifact_type_id, artifact_parent_id, artifact_sorting
			  FROM vv_ixvinix_artifact
			 WHERE artifact_parent_id = ?
			 ORDER BY artifact_sorting, artifact_name
			""";

	private static final String READ_TRANSFORMATION_FOLDER_SQL = """
			SELECT sqts_diagram_folder_id
			     , sqts_diagram_folder_name
			     , sqts_parent_diagram_folder_id
			     , sqts_diagram_folder_sorting
			  FROM vv_sqts_diagram_folder
			 ORDER BY sqts_diagram_folder_sorting, sqts_diagram_folder_name
			""";

	/**
	 * Kept apart from READ_FOLDER_SQL, which ends at its FROM, so that a WHERE clause can be
	 * placed before the ordering.
	 */
	private static final String ORDER_BY = " ORDER BY f.folder_sorting, f.folder_name";

	/** Null when there is no such folder. */
	public Folder readFolderById(Connection connection, Long folderId) throws SQLException {
		// A null id returns null without touching the database.
		if (folderId == null)
			return null;
		List<Folder> folders = readFolders(connection, READ_FOLDER_SQL + " WHERE f.folder_id = ?", folderId);
		return folders.isEmpty() ? null : folders.get(0);
	}

	/** Every artifact folder, each knowing whether it has children. */
	public List<Folder> readDeployableFolder() throws SQLException {
		// The pooled repository connection is closed here, after the whole list has been read.
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			return readFolders(conn, READ_FOLDER_SQL + ORDER_BY, null);
		}
	}

	/**
	 * The folder and every folder and artifact below it, parents before their children. Artifacts come
	 * without content.
	 */
	public Set<TreeElement> readSubTreeElements(Long folderId, Connection connection) throws SQLException {
		Set<TreeElement> elements = new LinkedHashSet<>();
		Folder start = readFolderById(connection, folderId);
		// An unknown start folder yields an empty set, not null.
		if (start == null)
			return elements;
		elements.add(start);
		List<Long> folderIds = new ArrayList<>(List.of(folderId));
		// folderIds grows while it is walked, so it serves as the queue of folders still to read
		for (int i = 0; i < folderIds.size(); i++) {
			// Example: start folder 5 with child folders 7 and 9 gives folderIds 5, 7, 9; pass 0
			// adds 7 and 9 and then the artifacts of 5, and later passes handle 7 and 9, so each
			// level follows the one above it.
			for (Folder child : readFolders(connection, READ_FOLDER_SQL + " WHERE f.folder_parent_folder_id = ?" + ORDER_BY, folderIds.get(i))) {
				elements.add(child);
				folderIds.add(child.getId());
			}
			// The artifacts of a folder are added after its child folders, in artifact_sorting
			// then name order.
			try (PreparedStatement ps = connection.prepareStatement(READ_ARTIFACTS_OF_FOLDER_SQL)) {
				ps.setLong(1, folderIds.get(i));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						elements.add(readArtifact(rs));
				}
			}
		}
		Log.writeInfo(CLASS, "readSubTreeElements", elements.size() + " elements below folder " + folderId);
		return elements;
	}

	/** The diagram folders as folders: id, name, parent (null at the root) and sorting. */
	public List<Folder> readTransformationFolder() throws SQLException {
		List<Folder> folders = new ArrayList<>();
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
				PreparedStatement ps = conn.prepareStatement(READ_TRANSFORMATION_FOLDER_SQL);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Folder folder = new Folder();
				folder.setId(getLong(rs, "sqts_diagram_folder_id"));
				folder.setName(rs.getString("sqts_diagram_folder_name"));
				folder.setParentId(getLong(rs, "sqts_parent_diagram_folder_id"));
				folder.setSorting(rs.getString("sqts_diagram_folder_sorting"));
				folders.add(folder);
			}
		}
		return folders;
	}

	private static List<Folder> readFolders(Connection connection, String sql, Long param) throws SQLException {
		List<Folder> folders = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// A null parameter binds nothing; this is for SQL with no placeholder, such as the
			// plain ordered list of all folders.
			if (param != null)
				ps.setLong(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Folder folder = new Folder();
					folder.setId(getLong(rs, "folder_id"));
					folder.setName(rs.getString("folder_name"));
					folder.setParentId(getLong(rs, "folder_parent_folder_id"));
					folder.setFolderAttributeTypeId(getLong(rs, "folder_attribute_type_id"));
					folder.setFolderAttributeValue(rs.getString("folder_attribute_value"));
					folder.setIconId(getLong(rs, "folder_icon_id"));
					folder.setFolderTypeId(getLong(rs, "folder_type_id"));
					// Only 'Y' makes a folder deletable.
					folder.setDeletable("Y".equals(rs.getString("folder_deletable")));
					folder.setSorting(rs.getString("folder_sorting"));
					// has_children comes from the query's CASE, so no extra query per folder is
					// needed.
					folder.setChildren("Y".equals(rs.getString("has_children")));
					folders.add(folder);
				}
			}
		}
		return folders;
	}

	/**
	 * Maps the current row of an artifact query. The cursor must already be on a row, and no
	 * content column is read.
	 */
	private static Artifact readArtifact(ResultSet rs) throws SQLException {
		Artifact artifact = new Artifact();
		artifact.setId(getLong(rs, "artifact_id"));
		artifact.setName(rs.getString("artifact_name"));
		artifact.setDescription(rs.getString("artifact_desc"));
		artifact.setArtifactTypeId(getLong(rs, "artifact_type_id"));
		artifact.setParentId(getLong(rs, "artifact_parent_id"));
		artifact.setSorting(rs.getString("artifact_sorting"));
		return artifact;
	}

	/** The column as Long, null for SQL NULL. */
	private static Long getLong(ResultSet rs, String column) throws SQLException {
		// getLong yields 0 for SQL NULL, so wasNull is checked right after it; for a root folder
		// the NULL parent id becomes null, not 0.
		long value = rs.getLong(column);
		return rs.wasNull() ? null : value;
	}
}
