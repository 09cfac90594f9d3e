/*
 * The result set type that DsProxy wraps query results in.
 */
package de.ixvinix.dsproxy;

import java.sql.ResultSet;

public interface DsProxyResultSet extends ResultSet {
}
