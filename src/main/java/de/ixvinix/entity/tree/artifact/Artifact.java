/*
 * A tree element for an artifact, adding a description, an artifact type id, a deleted flag and
 * the content. The content's concrete class is chosen by its own "kind" property, separate from
 * the "kind" that TreeElement uses to tell artifacts from folders.
 */
package de.ixvinix.entity.tree.artifact;

import de.ixvinix.entity.tree.TreeElement;

public class Artifact extends TreeElement {

	private String description;
	private Long artifactTypeId;
	private ArtifactContent artifactContent;
	private boolean deleted;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getArtifactTypeId() {
		return artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}

	public ArtifactContent getArtifactContent() {
		return artifactContent;
	}

	public void setArtifactContent(ArtifactContent artifactContent) {
		this.artifactContent = artifactContent;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
