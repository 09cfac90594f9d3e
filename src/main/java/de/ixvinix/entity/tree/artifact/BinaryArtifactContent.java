/*
 * Content of kind "binary" as raw bytes, which Jackson by default writes as Base64 text.
 */
package de.ixvinix.entity.tree.artifact;

public class BinaryArtifactContent extends ArtifactContent {

	private byte[] artifactContent;

	public byte[] getArtifactContent() {
		return artifactContent;
	}

	public void setArtifactContent(byte[] artifactContent) {
		this.artifactContent = artifactContent;
	}
}
