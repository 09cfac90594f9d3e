package de.galvevel.ixvinix.entity.deploy;

import de.ixvinix.entity.deployment.DeploymentMode;

/**
 * Request body for deploying a repository script under a deployment mode; all fields have getters
 * only.
 */
public class DeployDsRepositoryRequestPayload {

	/** A repository script as exportDsRepositoryScript and exportConnectionScript write it (Hjson). */
	private String script;
	private DeploymentMode deploymentMode;
	/** false: statement sets and type triggers missing from the script are deleted. */
	private boolean append;

	public String getScript() {
		return script;
	}

	public DeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public boolean isAppend() {
		return append;
	}
}
