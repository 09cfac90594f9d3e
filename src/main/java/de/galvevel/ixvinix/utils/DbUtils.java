package de.galvevel.ixvinix.utils;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.db.DB;
import de.galvevel.ixvinix.entity.run.RunResponsePayload;
import de.galvevel.ixvinix.entity.variable.Variable;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.modules.ixvinixStatistic;
import de.galvevel.ixvinix.serverinterface.ChannelType;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.variables.VariableManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DbUtils {
	private static final String CLASS = "DBUTILS";
	/**
	 * A null key binds as NULL, so COALESCE turns that condition into key = key and it matches any
	 * value except a NULL column value.
	 */
	private static final String FIRST_CONFIG_SQL = "SELECT config_value\n" +
            "  FROM vw_sqts_config_all\n" +
            " WHERE config_key1 = COALESCE(?, config_key1)\n" +
            "   AND config_key2 = COALESCE(?, config_key2)\n" +
            "   AND config_key3 = COALESCE(?, config_key3)\n" +
            "   AND config_key4 = COALESCE(?, config_key4)\n";
	/**
	 * Cached after the first successful lookup in getIxvinixInstanceUuid; guarded by the class
	 * lock of that synchronized method.
	 */
	private static String ixvinixInstanceUuid = null;

	/**
	 * Read the first configuration value for the given pivot keys.
	 * @param conn database connection
	 * @param key1 pivot key 1
	 * @param key2 pivot key 2
	 * @param key3 pivot key 3
	 * @param key4 pivot key 4
	 * @param defaultValue value to be returned if there is no matching database value
	 * @return The configuration value matching the first key value or defaultValue
	 * @throws SQLException on database errors
	 */
	public static String readFirstConfig(Connection conn, String key1, String key2, String key3, String key4, String defaultValue) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(FIRST_CONFIG_SQL)){
			setString(ps,1,key1);
			setString(ps,2,key2);
			setString(ps,3,key3);
			setString(ps,4,key4);
			try(ResultSet rs = ps.executeQuery()){
				// No ORDER BY, so when several rows match, which one is "first" is up to the
				// database.
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}

		return defaultValue;
	}

	/**
	 * Calls the consumer once per matching row while the ResultSet is open; the consumer must not
	 * close it or move its cursor.
	 */
	public static void readConfig(Connection conn, String key1, String key2, String key3, String key4, ThrowingConsumer<ResultSet, SQLException> consumer) throws SQLException {
		String sql = "select CONFIG_VALUE, CONFIG_KEY1, CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4 from vw_sqts_config_all\n" +
				"WHERE CONFIG_KEY1 = COALESCE(?, CONFIG_KEY1)\n" +
				"AND   CONFIG_KEY2 = COALESCE(?, CONFIG_KEY2)\n" +
				"AND   CONFIG_KEY3 = COALESCE(?, CONFIG_KEY3)\n" +
				"AND   CONFIG_KEY4 = COALESCE(?, CONFIG_KEY4)";
		try (PreparedStatement ps = conn.prepareStatement(sql)){
			setString(ps,1,key1);
			setString(ps,2,key2);
			setString(ps,3,key3);
			setString(ps,4,key4);
			try(ResultSet rs = ps.executeQuery()){
				while (rs.next()) {
					consumer.accept(rs);
				}
			}
		}
	}

	/**
	 * Read variables from Config and add them to VariableManager
	 * Only variables on module and global level are checked
	 * @param connection
	 * @param varMan
	 * @param module
	 */
	public static void readConfigVariables(Connection connection, VariableManager varMan, String module){
		try {

			DbUtils.readConfig(connection, "VARIABLE", null, null, null, rs -> {
				String varName = rs.getString("CONFIG_KEY2");
				String varValue = rs.getString(1); // CONFIG_VALUE
				String varScope = rs.getString("CONFIG_KEY3"); //Module or General
				String selector = rs.getString("CONFIG_KEY4"); // modulename (if Module variable)

				//Only add Variables if they are Global or Module Variables
				if ("GLOBAL".equals(varScope)&& module==null ||
						"MODULE".equals(varScope)&& module!=null && module.equals(selector)) {
					varMan.addVariable(new Variable(varName, "STRING", varValue));
				}
			});
		}
		catch (SQLException e){
			// SQL errors are logged and swallowed, so the caller may continue with only some of
			// the variables added.
			Log.writeInfo(CLASS,"readConfigVariables","Ignoring Exception while reading Variables");			
			Log.writeInfo(CLASS,"readConfigVariables",e);
		}
	}

	/**
	 * If value is null, then ps.setNull is called
	 * otherwise ps.setString
	 * @param ps
	 * @param field
	 * @param value
	 * @throws SQLException
	 */
	public static void setString(PreparedStatement ps, int field, String value) throws SQLException {
		if (value == null) {
			ps.setNull(field, Types.VARCHAR);
		}
		else {
			ps.setString(field, value);
		}
	}

	/**
	 * Matches the name case-insensitively and only among types with LOG_ENABLED = 'Y'; returns
	 * null otherwise, and writeRecord then skips the row.
	 */
	public static Integer getResultTypeId(Connection connection, String resultTypeName) throws SQLException {

		try (PreparedStatement ps = connection.prepareStatement("SELECT result_type_id FROM vv_sqts_result_type WHERE LOWER(result_type_name) = ? AND LOG_ENABLED = 'Y'")){
			// A null resultTypeName throws NullPointerException here.
			ps.setString(1, resultTypeName.toLowerCase());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		}

		return null;
	}

	public static void writeStatistics(Connection connection, int requestId, RunResponsePayload answer) {
		if (answer==null){
			return;
		}
		List<ixvinixStatistic> statList = answer.getStatistics();
		if (statList != null){
			// One statement is reused for every row; each writeRecord rebinds all six parameters
			// before executing.
			try (PreparedStatement ps = connection.prepareStatement(getInsertResultSql())){
				boolean skipRowsProcessed = false;
				for (ixvinixStatistic s : statList){
					writeRecord(ps, requestId, s.getServerId(), getResultTypeId(connection, s.getName()), s.getValue(), null);
					// A rows_processed value reported in the statistics list replaces the summary
					// row written below, so it is stored only once.
					skipRowsProcessed |= "rows_processed".equals(s.getName());
				}
				if (!skipRowsProcessed) {
					// Server id -1 marks a value that belongs to the whole answer rather than to
					// one server; a null row count writes nothing.
					writeRecord(ps, requestId, -1, getResultTypeId(connection, "rows_processed"), answer.getRowsProcessed(), null);
				}
			}
			catch (SQLException e) {
				Log.writeInfo(CLASS, "writeStatistics", e);
			}
		}
	}

	public static void writeLogStreams(Connection connection, int requestId, ServerResponse response) {
		if (response==null) {
			return;
		}
		Map<String, String> debugData = response.getDebugData();
		if (debugData != null) {
			try (PreparedStatement ps = connection.prepareStatement(getInsertResultSql())){
				// A channel that is missing from debugData or empty writes no row.
				writeRecord(ps, requestId, -1, getResultTypeId(connection, ChannelType.stdOut.name()), null, debugData.get(ChannelType.stdOut.name()));
				writeRecord(ps, requestId,-1, getResultTypeId(connection, ChannelType.stdError.name()), null, debugData.get(ChannelType.stdError.name()));
				writeRecord(ps, requestId,-1, getResultTypeId(connection, ChannelType.log.name()), null, debugData.get(ChannelType.log.name()));
			} catch (SQLException sqe){
				Log.writeInfo(CLASS,"writeLogStreams",sqe);
			}
		}
	}

	private static String getInsertResultSql() {
		return "INSERT INTO SQTS_REQUEST_RESULT(request_id, server_id, result_type_id, result_timestamp, value_numeric, value_character) VALUES (?, ?, ?, ?, ?, ?)";
	}

	public static void writeRecord(PreparedStatement ps, int requestId, long serverId, Integer resultTypeId, Long numVal, String content) throws SQLException {
		// A row is written only if the type is known and there is a non-empty text or a number;
		// otherwise the call does nothing.
		if (resultTypeId != null && ((content != null && !(content.length()==0)) || numVal != null)) {
			ps.setLong(1, requestId);
			ps.setLong(2, serverId);
			ps.setInt(3, resultTypeId);
			ps.setTimestamp(4, DB.now());

			if (numVal == null) {
				ps.setNull(5, Types.NUMERIC);
			}
			else {
				ps.setLong(5, numVal);
			}
			if (content == null) {
				ps.setNull(6, Types.VARCHAR);
			}
			else {
				ps.setString(6, content);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Changes Debuglevel of ServerRequest if config for module is set
	 *
	 * @param connection
	 * @param request
	 * @param actionId
	 */
	public static void setDebugLevel(Connection connection, ServerRequest request, long actionId) {
		try {
			// Every matching row overwrites the log level, so with several rows the last one read
			// wins.
			readConfig(connection,"SERVER","MODULE","LOGLEVEL",String.valueOf(actionId), rs -> {
				String level = rs.getString(1);
				request.setLoglevel(level);
			});
		}
		catch (SQLException e){
			Log.writeInfo(CLASS,"setDebugLevel","Ignoring Exception when setting DebugLevel");
			Log.writeInfo(CLASS,"setDebugLevel",e);
		}
	}

	public static String getNextRunIdExpression(Connection connection) throws SQLException {
		final DatabaseMetaData metaData = connection.getMetaData();
		final String databaseProductName = metaData.getDatabaseProductName();
		String seqSql;

		// The names compared are the product names reported by the JDBC driver metadata; any other
		// database uses the standard NEXT VALUE FOR syntax.
		if ("Oracle".equals(databaseProductName)){
			seqSql = "sq_sqts_run.NEXTVAL";
		}
		else if ("PostgreSQL".equals(databaseProductName)){
			seqSql = "NEXTVAL('sq_sqts_run')";
		}
		else {
			seqSql = "NEXT VALUE FOR sq_sqts_run";
		}

		return seqSql;

	}
	public static long getNextRun(Connection connection) throws SQLException {
		final DatabaseMetaData metaData = connection.getMetaData();
		final String databaseProductName = metaData.getDatabaseProductName();
		long result = 0;

		try (Statement stmnt = connection.createStatement();
			 ResultSet rs = stmnt.executeQuery("SELECT " + getNextRunIdExpression(connection) +
					 ("Oracle".equals(databaseProductName)? " FROM dual" : ""))) {
			 if (rs.next()) {
				result = rs.getLong(1);
			 }
		}

		// Stays 0 if the query returns no row.
		return result;
	}

	/**
	 * Gets the ixvinix instance uuid ixvinix_instance_uuid
	 * if there is no uuid present in database ixvinix_instance
	 * generate one and insert into technical table
	 *
	 * @return uuid for this ixvinix instance
	 * @throws SQLException
	 */
	public static synchronized String getIxvinixInstanceUuid() throws SQLException {
		// The synchronized method makes sure concurrent first calls within one JVM insert at most
		// one row.
		if (ixvinixInstanceUuid == null) {
			try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);Statement stmnt = conn.createStatement()){
				try (ResultSet rs = stmnt.executeQuery("SELECT ixvinix_instance_uuid FROM ixvinix_instance")) {
					// Only the first row is read; if the column is NULL a new UUID is still
					// generated and inserted.
					if (rs.next()) {
						ixvinixInstanceUuid = rs.getString(1);
					}
					if (ixvinixInstanceUuid == null) {
						String uuid = UUID.randomUUID().toString();
						stmnt.executeUpdate("INSERT INTO ixvinix_instance(ixvinix_instance_uuid) VALUES('" + uuid + "')");
						// Committed at once so the new UUID is stored even though the pooled
						// connection is used for nothing else here.
						conn.commit();
						ixvinixInstanceUuid = uuid;
					}
				}
			}
		}

		return ixvinixInstanceUuid;
	}
}
