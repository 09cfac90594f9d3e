package de.galvevel.ixvinix.entity.deploy;

/**
 * Immutable deployment result set in the constructor; the instance id is a primitive, so it is
 * never null.
 */
public class DeployDsRepositoryResponsePayload {

	private final long deploymentInstanceId;
	/** true when every element of the script deployed without failure. */
	private final boolean success;

	public DeployDsRepositoryResponsePayload(long deploymentInstanceId, boolean success) {
		this.deploymentInstanceId = deploymentInstanceId;
		this.success = success;
	}

	public long getDeploymentInstanceId() {
		return deploymentInstanceId;
	}

	public boolean isSuccess() {
		return success;
	}
}
