/*
 * Narrows executeQuery so that query results come back as DsProxyResultSet.
 */
package de.ixvinix.dsproxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DsProxyPreparedStatement extends PreparedStatement {

	@Override
	DsProxyResultSet executeQuery() throws SQLException;
}
