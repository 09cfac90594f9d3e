package de.galvevel.ixvinix.deployment;

import java.sql.SQLException;

import de.ixvinix.dsproxy.DsProxyConnection;

/**
 * Deploys to one target database over its own connection; in a dry run commit rolls back instead.
 */
public class BaseDeployer {

	private final DsProxyConnection connection;
	private boolean dryRun;

	public BaseDeployer(DsProxyConnection connection) {
		this.connection = connection;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public DsProxyConnection getConnection() {
		return connection;
	}

	public void commit() throws SQLException {
		if (dryRun)
			connection.rollback();
		else
			connection.commit();
	}
}
