/*
 * Content of kind "dsdb" held as a DeploymentEntity, the form DsdbConverter reads from Hjson and
 * HJsonUtil writes back.
 */
package de.ixvinix.entity.tree.artifact;

import de.ixvinix.entity.deployment.DeploymentEntity;

public class DsdbArtifactContent extends ArtifactContent {

	private DeploymentEntity artifactContent;

	public DeploymentEntity getArtifactContent() {
		return artifactContent;
	}

	public void setArtifactContent(DeploymentEntity artifactContent) {
		this.artifactContent = artifactContent;
	}
}
