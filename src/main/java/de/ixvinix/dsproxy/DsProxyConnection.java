package de.ixvinix.dsproxy;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to the repository (id 0) or to a target database whose connection data is a row of
 * vv_sqts_database. Auto-commit is off.
 */
public interface DsProxyConnection extends Connection {

	/**
	 * Narrowed so that executeQuery on the statement returns a DsProxyResultSet.
	 */
	@Override
	DsProxyPreparedStatement prepareStatement(String sql) throws SQLException;

	/** The identifier in the case in which this database's metadata stores it. */
	String identifierToMetadata(String identifier) throws SQLException;

	/**
	 * Hikari-backed: close returns the connection to the pool of this id.
	 */
	static DsProxyConnection getPooledConnection(long id) throws SQLException {
		return DsProxy.connect(id, true);
	}

	/**
	 * A driver connection outside the pool; close ends it.
	 */
	static DsProxyConnection createConnection(long id) throws SQLException {
		return DsProxy.connect(id, false);
	}
}
