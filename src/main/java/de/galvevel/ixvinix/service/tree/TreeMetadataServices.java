/*
 * Loads every artifact type from the repository view in one query over a pooled repository
 * connection and returns them keyed by id.
 */
package de.galvevel.ixvinix.service.tree;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.entity.tree.artifact.ArtifactType;

/**
 * Reads the metadata of the tree: the artifact types.
 */
@Service
public class TreeMetadataServices {

	private static final String READ_ARTIFACT_TYPES_SQL = """
			SELECT artifact_type_id, artifact_type_name, artifact_is_binary, artifact_content_type
			  FROM vv_ixvinix_artifact_type
			 ORDER BY artifact_type_id
			""";

	/** The artifact types by id. */
	public Map<Long, ArtifactType> readArtifactTypes() throws SQLException {
		// A LinkedHashMap keeps the entries in the ascending id order of the query's ORDER BY.
		Map<Long, ArtifactType> artifactTypes = new LinkedHashMap<>();
		// The connection, statement and result set are closed at the end of this block, before the
		// map is returned.
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
				PreparedStatement ps = conn.prepareStatement(READ_ARTIFACT_TYPES_SQL);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ArtifactType artifactType = new ArtifactType();
				artifactType.setArtifactTypeId(rs.getLong("artifact_type_id"));
				artifactType.setArtifactTypeName(rs.getString("artifact_type_name"));
				// Only the flag value 'Y' marks a binary type; 'N', NULL or any other value gives
				// false.
				artifactType.setArtifactIsBinary("Y".equals(rs.getString("artifact_is_binary")));
				artifactType.setArtifactContentType(rs.getString("artifact_content_type"));
				artifactTypes.put(artifactType.getArtifactTypeId(), artifactType);
			}
		}
		return artifactTypes;
	}
}
