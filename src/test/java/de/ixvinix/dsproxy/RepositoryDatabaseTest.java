/*
 * Checks the repository database directly: reference rows, versioned writes through vv_ views,
 * StatementManager save and load, and reaching a target database by its id. The inherited value
 * and sql helpers take bind parameters after the SQL text, and value returns the first column as a
 * String or null.
 */
package de.ixvinix.dsproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvevel.ixvinix.ServerTestBase;
import de.galvevel.ixvinix.db.StatementManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RepositoryDatabaseTest extends ServerTestBase {


	@Test
	void schemaAndReferenceRowsExist() throws Exception {
		// The count arrives as text, so four of these named result types must have logging
		// enabled.
		assertEquals("4", value("SELECT COUNT(*) FROM vv_sqts_result_type WHERE LOG_ENABLED = 'Y'"
				+ " AND result_type_name IN ('stdout', 'stderror', 'log', 'rows_processed')"));
		assertEquals("TABLE", value("SELECT object_type_name FROM vv_sqts_object_type WHERE sqts_object_type_id = 1"));
	}

	@Test
	void writesThroughViewKeepEarlierAndDeletedVersions() throws Exception {
		// Writes go through the vv_ view; the tv_ table keeps every version with its validity
		// range and delete flag, and the vd_ view shows rows as they were before deletion.
		sql("INSERT INTO vv_ixvinix_business_area(business_area_id, business_area_name) VALUES (9301, 'first')");
		Thread.sleep(20);
		Timestamp between = new Timestamp(System.currentTimeMillis());
		Thread.sleep(20);
		sql("UPDATE vv_ixvinix_business_area SET business_area_name = 'second' WHERE business_area_id = 9301");
		Thread.sleep(20);
		sql("DELETE FROM vv_ixvinix_business_area WHERE business_area_id = 9301");

		// The version valid at between satisfies valid_from <= between < valid_to and is not
		// deleted; that version still holds "first".
		assertEquals("first", value("SELECT business_area_name FROM tv_ixvinix_business_area WHERE business_area_id = 9301"
				+ " AND sqdv_valid_from_dt <= ? AND sqdv_valid_to_dt > ? AND sqdv_delete_flag = 'N'", between, between));
		assertEquals(null, value("SELECT business_area_name FROM vv_ixvinix_business_area WHERE business_area_id = 9301"));
		assertEquals("second", value("SELECT business_area_name FROM vd_ixvinix_business_area WHERE business_area_id = 9301"));
	}

	@Test
	void statementManagerSavesAndLoads() throws Exception {
		Map<String, String> statements = new HashMap<>();
		statements.put("testStatement9302", "SELECT 1 FROM dual");
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			// Saving twice under one name replaces the statement: the load returns the second
			// text, and only one row exists afterwards.
			new StatementManager(statements).saveToDB(conn);
			statements.put("testStatement9302", "SELECT 2 FROM dual");
			new StatementManager(statements).saveToDB(conn);
			Map<String, String> loaded = new StatementManager().loadFromDB(conn);
			assertEquals("SELECT 2 FROM dual", loaded.get("testStatement9302"));
		}
		assertEquals("1", value("SELECT COUNT(*) FROM vv_sqts_database_statement WHERE database_statement_name = 'testStatement9302'"));
	}

	@Test
	void targetDatabaseIsReachedByItsId() throws Exception {
		// Registers an in-memory H2 database as id 9303; DB_CLOSE_DELAY=-1 keeps it alive after
		// its last connection closes.
		sql("INSERT INTO vv_sqts_database(database_id, database_name, jdbc_url, jdbc_user, jdbc_password) VALUES (9303, 't', ?, 'sa', '')",
				"jdbc:h2:mem:target9303;DB_CLOSE_DELAY=-1");
		try (DsProxyConnection target = DsProxyConnection.getPooledConnection(9303)) {
			// Pooled target connections have auto-commit off, and identifierToMetadata upper-cases
			// an unquoted name.
			assertFalse(target.getAutoCommit());
			assertEquals("ABC", target.identifierToMetadata("abc"));
			try (ResultSet rs = target.prepareStatement("SELECT 5").executeQuery()) {
				assertTrue(rs.next());
				assertEquals(5, rs.getInt(1));
			}
		}
		// An unregistered id fails at once with an SQLException whose message names the id.
		SQLException unknown = assertThrows(SQLException.class, () -> DsProxyConnection.getPooledConnection(9399));
		assertTrue(unknown.getMessage().contains("9399"));
	}
}
