/*
 * Sends deployDsRepository scripts, built as text by the script, folder and dsdb helpers, against
 * an in-memory H2 database registered as connection 9090. While each test runs, a handler on the
 * broker channel records every message as "destination payload", so tests can check the deployment
 * log and status events. rows reads the results back from the target database or the repository.
 * The tests cover real and dry runs, version checks, failing artifacts, folder updates, and
 * connection data that is appended or replaced.
 */
package de.galvevel.ixvinix.service.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.galvevel.ixvinix.ServerTestBase;
import de.ixvinix.dsproxy.DsProxyConnection;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;

/**
 * deployDsRepository against the target H2 database 9090, with the events the clients receive.
 */
class DeployDsRepositoryTest extends ServerTestBase {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the server's
	 * deployment and the rows helper see the same tables.
	 */
	private static final String TARGET = "jdbc:h2:mem:target9;DB_CLOSE_DELAY=-1";

	@Autowired
	@Qualifier("brokerChannel")
	private SubscribableChannel brokerChannel;

	/**
	 * Built for each test instance and filled by a handler that may run on threads other than the
	 * test's, hence a thread-safe list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * A byte[] payload is decoded as UTF-8 and any other payload is used as it is; a status event,
	 * for example, is recorded as "/topic/deploymentStatus 17" for instance 17.
	 */
	private final MessageHandler handler = m -> events.add(SimpMessageHeaderAccessor.getDestination(m.getHeaders()) + " "
			+ (m.getPayload() instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : m.getPayload()));

	@BeforeAll
	static void registerTarget() throws Exception {
		// Registers the target database as id 9090; connection folders name it through their
		// attribute value '9090'.
		sql("INSERT INTO vv_sqts_database (database_id, database_name, database_type_id, jdbc_url, jdbc_user, jdbc_password) "
				+ "VALUES (9090, 'target9', 1, ?, 'sa', '')", TARGET);
	}

	@BeforeEach
	void listen() {
		// Subscribing before each test and unsubscribing after it keeps each test's events to its
		// own deployments.
		brokerChannel.subscribe(handler);
	}

	@AfterEach
	void stopListening() {
		brokerChannel.unsubscribe(handler);
	}

	@Test
	void deploysConnectionDataFoldersAndArtifacts() throws Exception {
		// A stored artifact that the script marks as deleted; afterwards only 990104 remains of
		// the two ids.
		sql("INSERT INTO vv_ixvinix_artifact (artifact_id, artifact_name, artifact_type_id, artifact_parent_id) VALUES (990103, 'GONE9', 3, 990102)");
		// Base 990101 gives connection folder 990101 and schema folder 990102, which holds table
		// artifact 990104 with two rows. The connection data adds statement set SET9A and trigger
		// TRG9A.
		String script = script(dsdb(990104, 990102, "T9A", "1", "ID: 'INT', NAME: 'VARCHAR(20)'", "{ID: 1, NAME: 'a'}, {ID: 2, NAME: 'b'}")
				+ ", {kind: 'artifact', id: 990103, name: 'GONE9', parentId: 990102, deleted: true}", 990101,
				"connectionData: {statementSets: [{statementSetName: 'SET9A', sorting: 1, method: 'M', ignoreErrors: 'N', statement: 'S'}],"
						+ " connectionTypeTriggers: [{databaseTypeId: 1, triggerName: 'TRG9A', statementSetName: 'SET9A'}]}");

		JsonNode answer = deploy(script, "DEPLOY", true);

		assertTrue(answer.get("success").asBoolean(), events.toString());
		long id = answer.get("deploymentInstanceId").asLong();
		// Each row's columns are joined by commas and the rows by semicolons.
		assertEquals("1,a;2,b", rows(TARGET, "SELECT * FROM PUBLIC.T9A ORDER BY ID"));
		assertEquals("TABLE,PUBLIC,T9A,1", rows(TARGET, "SELECT * FROM ixvinix_deployment_version WHERE object_name = 'T9A'"));
		assertEquals("990101;990102", rows(null, "SELECT folder_id FROM vv_ixvinix_folder WHERE folder_id IN (990101, 990102) ORDER BY 1"));
		assertEquals("990104", rows(null, "SELECT artifact_id FROM vv_ixvinix_artifact WHERE artifact_id IN (990103, 990104)"));
		assertEquals("SET9A,TRG9A", rows(null, "SELECT s.statement_set_name, t.trigger_name FROM vv_ixvinix_statement_set s "
				+ "JOIN vv_ixvinix_database_type_trigger t ON t.statement_set_name = s.statement_set_name WHERE s.statement_set_name = 'SET9A'"));
		// The log payload is JSON, so the quotes inside the SQL text appear as \" in the events.
		assertTrue(has("/topic/deploymentLog/" + id + " ", "\"COMMAND\"", "CREATE TABLE \\\"PUBLIC\\\".\\\"T9A\\\""), events.toString());
		assertTrue(has("/topic/deploymentLog/" + id + " ", "Artifact GONE9 [990103] deleted."), events.toString());
		assertTrue(events.contains("/topic/deploymentStatus " + id), events.toString());
	}

	@Test
	void dryRunWritesNothingAndANewVersionAddsItsColumn() throws Exception {
		// Version 1 is deployed first. Version 2 adds a CODE column, new rows and a statement set.
		String v1 = script(dsdb(990203, 990202, "T9B", "1", "ID: 'INT'", "{ID: 1}"), 990201, null);
		assertTrue(deploy(v1, "DEPLOY", true).get("success").asBoolean(), events.toString());
		String v2 = script(dsdb(990203, 990202, "T9B", "2", "ID: 'INT', CODE: 'VARCHAR(5)'", "{ID: 1, CODE: 'x'}, {ID: 2, CODE: 'y'}"), 990201,
				"connectionData: {statementSets: [{statementSetName: 'SET9B', sorting: 1, method: 'M', ignoreErrors: 'N'}]}");

		// A dry run with append false keeps the target table, its version row and the statement
		// sets unchanged, but it still logs the ALTER it would run.
		assertTrue(deploy(v2, "DRY_RUN", false).get("success").asBoolean(), events.toString());
		assertEquals("1", rows(TARGET, "SELECT * FROM T9B"));
		assertEquals("1", rows(TARGET, "SELECT object_version FROM ixvinix_deployment_version WHERE object_name = 'T9B'"));
		assertEquals("", rows(null, "SELECT * FROM vv_ixvinix_statement_set WHERE statement_set_name = 'SET9B'"));
		assertTrue(has("ALTER TABLE \\\"PUBLIC\\\".\\\"T9B\\\" ADD \\\"CODE\\\" VARCHAR(5)"), events.toString());
		assertTrue(has("Nothing Deployed!  - dry run !"), events.toString());

		// The real deployment brings in version 2's rows and sets the version row to 2.
		assertTrue(deploy(v2, "DEPLOY", true).get("success").asBoolean(), events.toString());
		assertEquals("1,x;2,y", rows(TARGET, "SELECT * FROM T9B ORDER BY ID"));
		assertEquals("2", rows(TARGET, "SELECT object_version FROM ixvinix_deployment_version WHERE object_name = 'T9B'"));
	}

	@Test
	void sameVersionAgainDeploysNothing() throws Exception {
		String script = script(dsdb(990303, 990302, "T9C", "1", "ID: 'INT'", "{ID: 1}"), 990301, null);
		deploy(script, "DEPLOY", true);
		// Changing the data directly shows whether the second deployment touches the table.
		rows(TARGET, "UPDATE T9C SET ID = 5");
		// Clearing the events leaves only those of the second deployment for the checks below.
		events.clear();

		assertTrue(deploy(script, "DEPLOY", true).get("success").asBoolean(), events.toString());
		assertEquals("5", rows(TARGET, "SELECT * FROM T9C"));
		assertTrue(has("Nothing Deployed! "), events.toString());
		assertFalse(has("\"COMMAND\""), events.toString());
	}

	@Test
	void artifactOfAFolderWithoutConnectionFailsAndTheNextStillDeploys() throws Exception {
		// An extra root folder 990401 without parent or attribute holds T9D, which has no
		// connection. T9E sits in the schema folder 990403 (base 990402 + 1) and must still deploy
		// even though the answer reports failure.
		String script = script(dsdb(990404, 990401, "T9D", "1", "ID: 'INT'", "{ID: 1}") + ", " + dsdb(990405, 990403, "T9E", "1", "ID: 'INT'", "{ID: 2}"),
				990402, null).replace("folders: [", "folders: [" + folder(990401, null, null, null) + ", ");

		JsonNode answer = deploy(script, "DEPLOY", true);

		assertFalse(answer.get("success").asBoolean());
		assertTrue(has("\"elementId\":990404", "\"FAIL\"", "missing connection or schema in parent folder"), events.toString());
		assertEquals("2", rows(TARGET, "SELECT * FROM T9E"));
		assertEquals("", rows(TARGET, "SELECT table_name FROM information_schema.tables WHERE table_name = 'T9D'"));
	}

	@Test
	void renamedFolderWithoutChildrenIsUpdatedNotDeleted() throws Exception {
		// The script gives the same folder id the name F990501, so the folder must be renamed, not
		// removed and added again.
		sql("INSERT INTO vv_ixvinix_folder (folder_id, folder_name, folder_type_id) VALUES (990501, 'F990501-old', 1)");
		String script = "{version: '1', dsArtifactData: {folders: [" + folder(990501, null, null, null) + "], artifacts: []}}";

		assertTrue(deploy(script, "DEPLOY", true).get("success").asBoolean(), events.toString());
		assertEquals("F990501", rows(null, "SELECT folder_name FROM vv_ixvinix_folder WHERE folder_id = 990501"));
	}

	@Test
	void folderWithoutSortingIsWrittenOnlyWhenItChanges() throws Exception {
		// The folder is written without a sorting key; the second identical deployment must not
		// log a folder write.
		String script = "{version: '1', dsArtifactData: {folders: [" + folder(990601, null, null, null).replace("sorting: 'F990601', ", "") + "], artifacts: []}}";
		assertTrue(deploy(script, "DEPLOY", true).get("success").asBoolean(), events.toString());
		events.clear();

		assertTrue(deploy(script, "DEPLOY", true).get("success").asBoolean(), events.toString());
		assertFalse(has("Adding or updating folder"), events.toString());
	}

	@Test
	void connectionDataIsAppendedOrReplaced() throws Exception {
		// The trigger links database type 9 to the set OLD9, both present before the deployment.
		sql("INSERT INTO vv_ixvinix_statement_set (statement_set_name, sorting, method, ignore_errors) VALUES ('OLD9', 1, 'M', 'N')");
		sql("INSERT INTO vv_ixvinix_database_type_trigger (database_type_id, trigger_name, statement_set_name) VALUES (9, 'OLD9', 'OLD9')");
		String script = "{version: '1', connectionData: {statementSets: [{statementSetName: 'NEW9', sorting: 1, method: 'M', ignoreErrors: 'Y'}],"
				+ " connectionTypeTriggers: [{databaseTypeId: 9, triggerName: 'NEW9', statementSetName: 'NEW9'}]}}";
		String sets = "SELECT statement_set_name FROM vv_ixvinix_statement_set WHERE statement_set_name IN ('OLD9', 'NEW9') ORDER BY 1";
		String triggers = "SELECT trigger_name FROM vv_ixvinix_database_type_trigger WHERE database_type_id = 9 ORDER BY 1";

		// With append true, NEW9 joins OLD9. With append false, the sets and the type's triggers
		// are replaced, so only NEW9 remains.
		assertTrue(deploy(script, "DEPLOY", true).get("success").asBoolean(), events.toString());
		assertEquals("NEW9;OLD9", rows(null, sets));
		assertEquals("NEW9;OLD9", rows(null, triggers));

		assertTrue(deploy(script, "DEPLOY", false).get("success").asBoolean(), events.toString());
		assertEquals("NEW9", rows(null, sets));
		assertEquals("NEW9", rows(null, triggers));
	}

	private JsonNode deploy(String script, String mode, boolean append) throws Exception {
		JsonNode response = call("deployDsRepository", Map.of("script", script, "deploymentMode", mode, "append", append));
		// Any error in the answer fails the test, with the whole answer as message.
		assertFalse(response.hasNonNull("error"), response.toString());
		return response.get("payload");
	}

	/** A script with a connection folder of target 9090 (id base), a schema folder PUBLIC (base + 1) and the artifacts in it. */
	private static String script(String artifacts, long base, String connectionData) {
		// The connection folder gets attribute type 1 with the value '9090', and its child gets
		// type 2 with the value PUBLIC. So with base 990101, the artifacts must name parent
		// 990102.
		return "{version: '1', " + (connectionData == null ? "" : connectionData + ", ") + "dsArtifactData: {folders: ["
				+ folder(base, null, 1L, "9090") + ", " + folder(base + 1, base, 2L, "PUBLIC") + "], artifacts: [" + artifacts + "]}}";
	}

	private static String folder(long id, Long parent, Long attributeType, String attribute) {
		// A null Long is formatted as null, which writes parentId: null. The attribute value is
		// quoted, or left as null when absent.
		return "{kind: 'folder', id: %d, name: 'F%d', sorting: 'F%d', parentId: %s, folderTypeId: 1, folderAttributeTypeId: %s, folderAttributeValue: %s}"
				.formatted(id, id, id, parent, attributeType, attribute == null ? null : "'" + attribute + "'");
	}

	/** A DSDB artifact of a table with these columns and rows ({column: value, ...}, ...). */
	private static String dsdb(long id, long parent, String table, String version, String columns, String rows) {
		// Each {…} row is wrapped as a values object, e.g. {ID: 1} becomes {values: {ID: 1}}.
		// Because the pattern stops at the first closing brace, a row can't contain nested braces.
		return ("{kind: 'artifact', id: %d, name: '%s', parentId: %d, artifactTypeId: 1, artifactContent: {kind: 'dsdb', artifactContent: "
				+ "{object: {type: 'TABLE', name: '%s'}, current: {version: '%s', columns: {%s}, data: [%s]}}}}")
				.formatted(id, table, parent, table, version, columns, rows.replaceAll("\\{([^}]*)}", "{values: {$1}}"));
	}

	private boolean has(String... parts) {
		// True when some single event contains every part.
		return events.stream().anyMatch(e -> List.of(parts).stream().allMatch(e::contains));
	}

	/** The rows of a query (or the update count of a statement) on the target, or on the repository when url is null. */
	private static String rows(String url, String sql) throws Exception {
		// With no url, pooled connection 0 of the repository is used; otherwise the given url is
		// opened with user sa.
		try (Connection c = url == null ? DsProxyConnection.getPooledConnection(0) : DriverManager.getConnection(url, "sa", "");
				Statement st = c.createStatement()) {
			// For a statement without results the update count is answered, e.g. "1" for an UPDATE
			// of one row.
			if (!st.execute(sql))
				return String.valueOf(st.getUpdateCount());
			List<String> rows = new ArrayList<>();
			try (ResultSet rs = st.getResultSet()) {
				while (rs.next()) {
					List<String> row = new ArrayList<>();
					// Null cells are joined as the text "null".
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						row.add(rs.getString(i));
					rows.add(String.join(",", row));
				}
			}
			// A query without rows gives an empty string, which several assertions expect.
			return String.join(";", rows);
		}
	}
}
