/*
 * Lists the folders and artifacts of a repository export. Both lists start empty rather than null,
 * but the setters accept any list, including null.
 */
package de.galvevel.ixvinix.repository.dsartifact;

import de.ixvinix.entity.tree.Folder;
import de.ixvinix.entity.tree.artifact.Artifact;
import java.util.ArrayList;
import java.util.List;

public class DsArtifactData {

	private List<Folder> folders = new ArrayList<>();
	private List<Artifact> artifacts = new ArrayList<>();

	public List<Folder> getFolders() {
		return folders;
	}

	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}

	public List<Artifact> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(List<Artifact> artifacts) {
		this.artifacts = artifacts;
	}
}
