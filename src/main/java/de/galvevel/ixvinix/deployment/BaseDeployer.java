package de.galvevel.ixvinix.deployment;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import de.galvevel.ixvinix.deployment.event.DeploymentEventConsumer;
import de.ixvinix.dsproxy.DsProxyConnection;

/**
 * Deploys to one target database over its own connection. Every statement is reported as a command
 * event; in a dry run it is only reported, and commit rolls back instead.
 */
public class BaseDeployer {

	private final DsProxyConnection connection;
	private final DeploymentEventConsumer deploymentEventConsumer;
	private boolean dryRun;

	public BaseDeployer(DsProxyConnection connection, DeploymentEventConsumer deploymentEventConsumer) {
		this.connection = connection;
		this.deploymentEventConsumer = deploymentEventConsumer;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public DsProxyConnection getConnection() {
		return connection;
	}

	/**
	 * Reports the statement, with its values when it has any, and executes it unless dry run.
	 */
	public void execute(String sql, Object... values) throws SQLException {
		// The event goes out before the dry-run check, so a dry run reports exactly what a real
		// run would execute. With values, e.g. "UPDATE t SET a = ? [5]"; without them, the bare
		// statement.
		deploymentEventConsumer.commandEvent(values.length == 0 ? sql : sql + " " + Arrays.toString(values));
		if (dryRun)
			return;
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1, so values[0] binds the first placeholder.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
		}
	}

	/**
	 * In a dry run, execute ran nothing, and anything else done on this connection is discarded as
	 * well.
	 */
	public void commit() throws SQLException {
		if (dryRun)
			connection.rollback();
		else
			connection.commit();
	}
}
