package de.galvevel.ixvinix.service.deploy;

import java.sql.SQLException;

import de.galvevel.ixvinix.deployment.BaseDeployer;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.ixvinix.entity.deployment.DeploymentEntity;

public class DeploymentController {

	private final DeploymentEventConsumer deploymentEventConsumer;

	public DeploymentController(DeploymentEventConsumer deploymentEventConsumer) {
		this.deploymentEventConsumer = deploymentEventConsumer;
	}

	/** The new version, or null when nothing was deployed. */
	public String deployDeploymentEntity(BaseDeployer deployer, String currentVersion, DeploymentEntity deploymentEntity) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
