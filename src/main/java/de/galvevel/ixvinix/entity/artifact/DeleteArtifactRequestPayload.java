/*
 * Carries the id of the artifact to delete and has a getter only.
 */
package de.galvevel.ixvinix.entity.artifact;

public class DeleteArtifactRequestPayload {

	private Long artifactId;

	public Long getArtifactId() {
		return artifactId;
	}
}
