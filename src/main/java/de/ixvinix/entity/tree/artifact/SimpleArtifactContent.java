/*
 * Content of kind "simple" held as one String, neither bytes nor a parsed entity.
 */
package de.ixvinix.entity.tree.artifact;

public class SimpleArtifactContent extends ArtifactContent {

	private String artifactContent;

	public String getArtifactContent() {
		return artifactContent;
	}

	public void setArtifactContent(String artifactContent) {
		this.artifactContent = artifactContent;
	}
}
