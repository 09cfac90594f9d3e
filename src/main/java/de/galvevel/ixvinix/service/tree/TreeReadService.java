package de.galvevel.ixvinix.service.tree;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.TreeElement;

@Service
public class TreeReadService {

	/** Null when there is no such folder. */
	public Folder readFolderById(Connection connection, Long folderId) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public List<Folder> readDeployableFolder() throws SQLException {
		throw new UnsupportedOperationException();
	}

	public Set<TreeElement> readSubTreeElements(Long folderId, Connection connection) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public List<Folder> readTransformationFolder() throws SQLException {
		throw new UnsupportedOperationException();
	}
}
