package de.galvevel.ixvinix.service.deploy;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

import de.galvevel.ixvinix.deployment.BaseDeployer;
import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.ixvinix.dsproxy.DsProxyConnection;

@Service
public class DsdbDeployerFactory {

	/**
	 * A deployer on the target database whose id the connection attribute of a folder holds. Id 0 is
	 * the repository, which is no target.
	 */
	public BaseDeployer getDeployerByConnection(String connectionId, DeploymentEventConsumer deploymentEventConsumer) throws SQLException {
		long id;
		try {
			// Surrounding blanks are allowed, so " 12 " gives 12. A null id throws
			// NullPointerException here.
			id = Long.parseLong(connectionId.trim());
		} catch (NumberFormatException e) {
			// Reported as SQLException, the only checked exception this method declares.
			throw new SQLException("Connection id is no number: " + connectionId);
		}
		if (id == 0)
			throw new SQLException("Connection id 0 is the repository, not a deployment target");
		return new BaseDeployer(DsProxyConnection.getPooledConnection(id), deploymentEventConsumer);
	}
}
