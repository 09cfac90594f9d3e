package de.galvevel.ixvinix.service.tree;

import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Service;

import de.ixvinix.entity.tree.artifact.ArtifactType;

@Service
public class TreeMetadataServices {

	public Map<Long, ArtifactType> readArtifactTypes() throws SQLException {
		throw new UnsupportedOperationException();
	}
}
