package de.galvevel.ixvinix.service.deploy;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

import de.galvevel.ixvinix.deployment.BaseDeployer;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;

@Service
public class DsdbDeployerFactory {

	public BaseDeployer getDeployerByConnection(String connectionId, DeploymentEventConsumer deploymentEventConsumer) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
