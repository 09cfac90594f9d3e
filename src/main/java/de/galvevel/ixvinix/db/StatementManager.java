/*
 * Keeps a map from statement name to SQL text and moves it between a database table and an HJSON
 * document shaped as {array: [{key, sql}, ...]}. Every load method puts into the one map and
 * returns it, so a later load overwrites matching names and keeps the rest. The save methods write
 * whatever the map holds at that moment. loadStatements chains these steps and picks the source
 * and target from two system properties.
 */
package de.galvevel.ixvinix.db;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.log.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.hjson.JsonArray;
import org.hjson.JsonObject;
import org.hjson.JsonValue;
import org.hjson.Stringify;

public class StatementManager {

	private static final String CLASS = "STATEMENTMANAGER";

	private Map<String, String> statementMap;
	/**
	 * Selects name and SQL by column position and only for ids 1000 through 2000, the same range
	 * that saveStatement assigns.
	 */
	private String loadStatement = "SELECT database_statement_name, database_statement FROM vv_sqts_database_statement " +
	        "WHERE database_statement_id between 1000 and 2000";

	/**
	 * Takes the name as parameter 1 and the SQL as parameter 2. The id is the existing id for that
	 * name; failing that, the highest id from 1000 to 2000 plus one; failing that, 1000 when the
	 * range is empty. With ids 1000 to 1004 present, a new name gets 1005. The query uses
	 * Oracle-style TO_CHAR and DUAL.
	 */
	private String saveStatement = "INSERT INTO vv_sqts_database_statement(database_statement_id, database_statement_name, database_statement )\n" +
	        "        SELECT COALESCE( (SELECT database_statement_id FROM vv_sqts_database_statement\n" +
	        "        WHERE database_statement_name = SN),\n" +
	        "        (SELECT MAX(database_statement_id) + 1 FROM vv_sqts_database_statement\n" +
	        "        WHERE database_statement_id between 1000 AND 2000), 1000) AS database_statement_id,\n" +
	        "        SN database_statement_name, SQL database_statement\n" +
	        "        FROM ( SELECT TO_CHAR(?) SN, TO_CHAR(?) AS SQL FROM DUAL)";

	public StatementManager() {
		this(null);
	}

	/**
	 * A given map is used as is rather than copied, so the caller sees every later load; null
	 * gives a fresh empty map.
	 */
	public StatementManager(Map<String, String> statements) {
		if (statements == null) {
			this.statementMap = new HashMap<>();
		} else {
			this.statementMap = statements;
		}
	}

	public void setLoadStatement(String loadStatement) {
		this.loadStatement = loadStatement;
	}

	public void setSaveStatement(String saveStatement) {
		this.saveStatement = saveStatement;
	}

	public Map<String, String> getStatementMap() {
		return this.statementMap;
	}

	public Map<String, String> loadFromStream(InputStream is) throws IOException {

		// Closing the reader also closes the stream passed in.
		try (Reader fr = new InputStreamReader(is, "UTF-8")) {
			JsonValue jsv = JsonObject.readHjson(fr);
			jsv.asObject()
			        .get("array")
			        .asArray()
			        .forEach(value -> {
				        String key = value.asObject().get("key").asString();
				        String sql = value.asObject().get("sql").asString();
				        Log.writeInfo(CLASS, "loadFromStream", key);
				        Log.writeInfo(CLASS, "loadFromStream", sql);

				        // A key repeated in the document keeps the SQL of its last entry.
				        statementMap.put(key, sql);
			        });
		}

		return statementMap;

	}

	public Map<String, String> loadFromFile(String fileName) throws FileNotFoundException, IOException {
		try (FileInputStream fis = new FileInputStream(fileName);) {
			return loadFromStream(fis);
		}
	}

	public Map<String, String> loadFromResource(String resourceName) throws IOException {
		// The name is resolved relative to this class's package unless it starts with a slash.
		try (InputStream is = getClass().getResourceAsStream(resourceName);) {
			return loadFromStream(is);
		}
	}

	public Map<String, String> loadStatements(String resourceName, Connection conn)
	        throws SQLException, IOException, FileNotFoundException {

		// Only the exact upper-case text TRUE turns either option on; the default and any other
		// value leave it off.
		String loadFromDb = System.getProperty("de.galvevel.db.loadfromdb", "FALSE");
		String saveToDb = System.getProperty("de.galvevel.db.savetodb", "FALSE");

		Map<String, String> statements;

		if ("TRUE".equals(loadFromDb)) {
			statements = loadFromDB(conn);
		} else {
			statements = loadFromResource(resourceName);
		}

		// A copy is always written to DB_sql_B.hjson in the working directory, whatever the source
		// was.
		saveToFile("DB_sql_B.hjson");

		if ("TRUE".equals(saveToDb)) {
			saveToDB(conn);
		} else {
			// Uses resourceName as a file path, not a classpath resource, so the file written need
			// not be the one that was read.
			saveToFile(resourceName);
		}

		return statements;
	}

	public void saveToStream(OutputStream os) throws IOException {
		JsonObject object = new JsonObject();
		JsonArray array = new JsonArray();

		// Sorting by key keeps the output order the same between runs.
		statementMap.entrySet()
		        .stream()
		        .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
		        .forEach(entry -> {

			        JsonObject jsEntry = new JsonObject();
			        jsEntry.add("key", entry.getKey());
			        jsEntry.add("sql", entry.getValue());
			        array.add(jsEntry);
		        });

		object.add("array", array);

		try (Writer pw = new OutputStreamWriter(os, "UTF-8")) {
			object.writeTo(pw, Stringify.HJSON);
		}

	}

	public void saveToFile(String fileName) throws FileNotFoundException, IOException {

		try (FileOutputStream fos = new FileOutputStream(fileName);) {
			saveToStream(fos);
		}

	}

	public Map<String, String> loadFromDB(Connection connection) throws SQLException {

		try (
		        Statement stmnt = connection.createStatement();
		        ResultSet rs = stmnt.executeQuery(loadStatement);) {

			while (rs.next()) {
				String key = rs.getString(1);
				String sql = rs.getString(2);
				statementMap.put(key, sql);
			}
		}

		return statementMap;

	}

	public void saveToDB(Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(saveStatement);) {
			// Each entry runs as its own insert; a failing one is logged and skipped while the
			// rest continue.
			statementMap.entrySet().forEach(entry -> {
				try {
					ps.setString(1, entry.getKey());
					ps.setString(2, entry.getValue());
					ps.execute();
				} catch (SQLException e) {

					Log.writeInfo(CLASS, "saveToDB", e);
				}
			});
			// One commit after the loop makes all successful inserts durable together.
			connection.commit();
		}
	}

	public static void main(String[] args) throws Exception {

		/*
		 * Get a database-connection.
		 */
		DsProxyConnection dbConnection = DsProxyConnection.createConnection(0L);
		// Runs the full DB load-and-prepare path against a live connection.
		DB db = new DB(dbConnection);
		db.prepareCursors();
	}
}
