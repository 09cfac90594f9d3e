/*
 * Loads one sheet fixture into the repository tables once, then checks through ServerTestBase.call
 * how the server reads, exports, scripts, validates and runs that sheet. The run test hands a
 * queued entry to ExecutorService directly and reads the queue and result rows back with SQL. One
 * test resets ValidateService's static caches by reflection before validating. The last two tests
 * exercise VariableManager and ValidationObject in-process, without the server.
 */
package de.galvevel.ixvinix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.galvevel.ixvinix.entity.validate.ValidationObject;
import de.galvevel.ixvinix.entity.variable.Variable;
import de.galvevel.ixvinix.executor.ExecutorService;
import de.galvevel.ixvinix.service.validate.ValidateService;
import de.galvevel.ixvinix.variables.VariableManager;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A sheet made as rows: folder 6000, sheet 6001 with tables T_SRC (6010) and T_TGT (6011) and action
 * 6020 reading T_SRC and T_LOOKUP (not on the sheet) and writing T_TGT through the module stand-in;
 * sheet 6002 holds action 6021 whose module fails.
 */
class SheetModuleTest extends ServerTestBase {

	/**
	 * Uses the variable ${i6_schema} for the target, names the source with schema dwh and leaves
	 * t_lookup unqualified; t_lookup has no node on any sheet, which the validation tests expect
	 * to surface.
	 */
	private static final String STATEMENT = "INSERT INTO ${i6_schema}.t_tgt SELECT * FROM dwh.t_src JOIN t_lookup ON 1 = 1";

	/**
	 * Runs once before all tests; each sql call commits, so the rows stay in the in-memory
	 * database and every test below reads the same fixture.
	 */
	@BeforeAll
	static void rows() throws Exception {
		sql("INSERT INTO vv_sqts_diagram_folder(sqts_diagram_folder_id, sqts_diagram_folder_name, sqts_parent_diagram_folder_id) VALUES (6000, 'I6 folder', NULL)");
		sql("INSERT INTO vv_sqts_diagram_group(sqts_diagram_group_id, sqts_diagram_group_name, sqts_diagram_folder_id) VALUES (6001, 'I6 sheet', 6000), (6002, 'I6 failing sheet', 6000)");
		sql("INSERT INTO vv_sqts_object(sqts_object_id, sqts_object_type_id, database_id, tab_name, sqts_diagram_group_id) VALUES (6010, 1, 6030, 'T_SRC', 6001), (6011, 1, 6030, 'T_TGT', 6001)");
		sql("INSERT INTO vv_sqts_action(sqts_action_id, action_name, sqts_diagram_group_id) VALUES (6020, 'load T_TGT', 6001), (6021, 'failing', 6002)");
		sql("INSERT INTO vv_sqts_action_source(sqts_action_id, sqts_object_id) VALUES (6020, 6010)");
		sql("INSERT INTO vv_sqts_action_target(sqts_action_id, sqts_object_id) VALUES (6020, 6011)");
		// The statement is bound as a parameter, so its ${i6_schema} reaches attribute_value as
		// literal text. Action 6021 gets only a module, I6_FAIL.
		sql("INSERT INTO vv_sqts_node_attribute(node_type, node_id, attribute_name, attribute_value) VALUES ('OBJECT', 6010, 'field2', 'DWH'), ('OBJECT', 6011, 'field2', 'DWH'), "
				+ "('ACTION', 6020, 'module', 'I6_STANDIN'), ('ACTION', 6020, 'statement', ?), ('ACTION', 6020, 'connectionId', '6030'), "
				+ "('ACTION', 6021, 'module', 'I6_FAIL')", STATEMENT);
		sql("INSERT INTO vv_sqts_attribute_default(node_type, attribute_name, default_value) VALUES ('ACTION', 'schema', 'dwh')");
		sql("INSERT INTO vv_sqts_database(database_id, database_name, database_type_id) VALUES (6030, 'I6 dwh', 6060)");
		sql("INSERT INTO vv_ixvinix_statement_set(statement_set_name, sorting, method, ignore_errors, statement, description) "
				+ "VALUES ('I6_SET', 1, 'SQL', 'N', 'SET SCHEMA DWH', 'i6 set'), ('I6_OTHER', 1, 'SQL', 'Y', 'SET SCHEMA OTHER', NULL)");
		// Trigger i6_init is mapped twice: database type 6060 to I6_OTHER here, and action 6020 to
		// I6_SET below. The run log expects I6_SET's statement, so the action mapping takes
		// effect.
		sql("INSERT INTO vv_ixvinix_database_type_trigger(database_type_id, trigger_name, statement_set_name) VALUES (6060, 'i6_init', 'I6_OTHER')");
		sql("INSERT INTO vv_ixvinix_module_trigger(module, trigger_name, trigger_level) VALUES ('I6_STANDIN', 'i6_init', 'Source')");
		sql("INSERT INTO vv_sqts_action_trigger(sqts_action_id, trigger_name, statement_set_name) VALUES (6020, 'i6_init', 'I6_SET')");
		sql("INSERT INTO vv_sqts_database_schema(database_id, schema_name) VALUES (6030, 'DWH')");
		sql("INSERT INTO vv_sqts_module_type(module_type_id, module_type_name, module_type_command) VALUES (6040, 'I6 stand-in', 'java stubs/ModuleStandIn.java ${module_command}')");
		// 'ok$1' holds a $1, which Matcher.replaceAll-style replacement would read as a group
		// reference; moduleCommandWithADollarSignIsTakenLiterally relies on this row.
		sql("INSERT INTO vv_sqts_module(module, module_command, module_type_id) VALUES ('I6_STANDIN', 'ok', 6040), ('I6_FAIL', 'fail', 6040), ('I6_DOLLAR', 'ok$1', 6040)");
		// Global value dwh for i6_schema; the run test adds a batch instance value, stage, that
		// takes its place.
		sql("INSERT INTO vv_sqts_config(config_key1, config_key2, config_key3, config_key4, config_value) VALUES ('VARIABLE', 'i6_schema', 'GLOBAL', 'any', 'dwh')");
	}

	@Test
	void readSheetAnswersNodesAndEdges() throws Exception {
		JsonNode sheet = call("readSheet", Map.of("sheetId", 6001)).get("payload");
		assertEquals("I6 sheet", sheet.get("name").asText());
		assertEquals(3, sheet.get("nodes").size());
		JsonNode action = sheet.get("nodes").get(0);
		assertEquals("ACTION", action.get("type").asText());
		assertEquals(STATEMENT, action.get("attributes").get("statement").asText());
		assertFalse(action.get("attributes").has("schema"), "export leaves defaults out");
		assertEquals("I6_SET", action.get("trigger").get("i6_init").asText());
		assertEquals("DWH", sheet.get("nodes").get(1).get("attributes").get("field2").asText());
		// One edge per action_source row into the action and one per action_target row out of it:
		// 6010 to 6020, then 6020 to 6011.
		assertEquals("[{\"from\":6010,\"to\":6020},{\"from\":6020,\"to\":6011}]", sheet.get("edges").toString());
	}

	@Test
	void exportSheetAnswersTheSheetOrTheFoldersSheets() throws Exception {
		// With sheetId the payload is one sheet; with folderId it is an array of the folder's
		// sheets, here 6001 then 6002.
		assertEquals(3, call("exportSheet", Map.of("sheetId", 6001)).get("payload").get("nodes").size());
		JsonNode sheets = call("exportSheet", Map.of("folderId", 6000)).get("payload");
		assertEquals("I6 sheet, I6 failing sheet", sheets.get(0).get("name").asText() + ", " + sheets.get(1).get("name").asText());
	}

	@Test
	void sheetScriptsHoldTheSheetAndDeleteScriptsOnlyItsNodes() throws Exception {
		// The sheet script must carry version 1, the tables and the statement. The delete script
		// keeps the table names but holds neither the statement nor any edge.
		String script = call("exportSheetScript", Map.of("sheetId", 6001)).get("payload").get("sheetScript").asText();
		assertTrue(script.contains("version: 1") && script.contains("T_SRC") && script.contains(STATEMENT), script);
		script = call("exportDeleteSheetScript", Map.of("sheetId", 6001)).get("payload").get("sheetScript").asText();
		assertTrue(script.contains("T_SRC") && !script.contains(STATEMENT) && !script.contains("from:"), script);
	}

	@Test
	void folderAndRepositoryScriptsHoldTheSheetsOnlyWithContent() throws Exception {
		// withContent true puts the sheets' contents under the folder; false leaves only the
		// folder, so no table name appears.
		String script = call("exportSheetFolderScript", Map.of("transformationFolderId", 6000, "withContent", true)).get("payload").get("sheetScript").asText();
		assertTrue(script.contains("I6 folder") && script.contains(STATEMENT), script);
		script = call("exportSheetFolderScript", Map.of("transformationFolderId", 6000, "withContent", false)).get("payload").get("sheetScript").asText();
		assertTrue(script.contains("I6 folder") && !script.contains("T_SRC"), script);
		JsonNode payload = call("exportDsRepositoryScript", Map.of("rootFolderId", 6000, "rootFolderName", "I6", "withContent", true)).get("payload");
		assertEquals("I6-full.dsr", payload.get("fileName").asText());
		assertTrue(payload.get("script").asText().contains(STATEMENT));
	}

	@Test
	void connectionsAnswerStatementSetsAndTypeTriggers() throws Exception {
		JsonNode data = call("readConnections", Map.of()).get("payload");
		// statementSets lists each vv_ixvinix_statement_set row with camel-case keys; I6_SET is
		// matched on its full JSON text, key order included.
		assertTrue(data.get("statementSets").toString().contains("{\"statementSetName\":\"I6_SET\",\"sorting\":1,\"method\":\"SQL\",\"ignoreErrors\":\"N\","
				+ "\"statement\":\"SET SCHEMA DWH\",\"description\":\"i6 set\"}"), data.toString());
		assertTrue(data.get("connectionTypeTriggers").toString().contains("{\"databaseTypeId\":6060,\"triggerName\":\"i6_init\",\"statementSetName\":\"I6_OTHER\"}"));
		String script = call("exportConnectionScript", Map.of()).get("payload").get("sheetScript").asText();
		assertTrue(script.contains("connectionData") && script.contains("SET SCHEMA OTHER"), script);
	}

	@Test
	void runOfAnActionWritesTheModulesRowsAndLog() throws Exception {
		// The run's rows are made here: batch instance 6050 with its own i6_schema of stage, and
		// queue entry 6051 for action 6020.
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, status) VALUES (6050, 'H')");
		sql("INSERT INTO sqts_batch_instance_variable VALUES (6050, 'i6_schema', 'STRING', 'stage')");
		sql("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, status, is_current) VALUES (6051, 6050, 6020, 'C', 'Y')");
		// run() is called directly, so the queue row is checked after the run returns: error code
		// 0 and 3 rows processed.
		new ExecutorService(6050, 6051, 6020, Timestamp.from(Instant.now())).run();
		// the scheduler may already have moved the returned entry on
		assertEquals("0 3", value("SELECT error_code || ' ' || rows_processed FROM sqts_action_queue WHERE sqts_queue_id = 6051"));
		// MAX picks the newest Run request recorded for queue entry 6051, so the scalar subqueries
		// below get one row even if several runs recorded requests.
		String request = "(SELECT MAX(request_id) FROM sqts_request WHERE ref_id = 6051 AND ref_id_type = 'Q' AND request_kind = 'Run')";
		// value reads with getString, so result type 4's number, which must equal rows_processed,
		// compares as the text "3".
		assertEquals("3", value("SELECT value_numeric FROM sqts_request_result WHERE result_type_id = 4 AND request_id = " + request));
		String log = value("SELECT value_character FROM sqts_request_result WHERE result_type_id = 3 AND request_id = " + request);
		// stage, not the global dwh, shows the batch instance's variable winning over the config
		// row; batch_instance_id=6050 appears as a variable as well.
		assertTrue(log.contains("writes stage.t_tgt") && log.contains("variable batch_instance_id=6050"), log);
		assertTrue(log.contains("trigger i6_init: SET SCHEMA DWH"), log);
	}

	@Test
	void validateMatchesTheStatementsObjectsWithTheSheets() throws Exception {
		JsonNode sheet = call("readSheet", Map.of("sheetId", 6001)).get("payload");
		((ObjectNode) sheet.get("nodes").get(0).get("attributes")).put("schema", "dwh");
		JsonNode response = call("validate", Map.of("sheet", sheet));
		assertTrue(response.get("error").isNull(), response.toString());
		JsonNode objects = response.get("payload").get("validationObjects");
		assertEquals(3, objects.size(), objects.toString());
		// Expected pairing, in this order: the written T_TGT, then T_SRC, each statement object
		// with the sheet object of the same name.
		assertEquals("T_TGT T_TGT", objects.get(0).get("statementObjectName").asText() + " " + objects.get(0).get("modelObjectName").asText());
		assertEquals("T_SRC T_SRC", objects.get(1).get("statementObjectName").asText() + " " + objects.get(1).get("modelObjectName").asText());
		// The third statement object, t_lookup, has no node on the sheet and so no model object.
		assertTrue(objects.get(2).get("modelObjectName").isNull());
		assertTrue(response.get("debugData").get("log").asText().contains("reads dwh.t_lookup"));
		// The module's stderr names request 7, the id ServerTestBase.call sends, so the request id
		// reaches the module.
		assertTrue(response.get("debugData").get("stdError").asText().contains("ModuleStandIn: validate request 7"));
	}

	@Test
	void firstValidationAfterTheStartKeepsTablesOfKnownSchemas() throws Exception {
		// the names as a fresh server holds them: not loaded yet
		Field types = ValidateService.class.getDeclaredField("objectTypes");
		types.setAccessible(true);
		types.set(null, null);
		Field schemas = ValidateService.class.getDeclaredField("schemaSet");
		schemas.setAccessible(true);
		((Set<?>) schemas.get(null)).clear();
		Map<String, Object> action = Map.of("id", 6020, "type", "ACTION", "attributes",
				Map.of("module", "I6_STANDIN", "statement", "SELECT COUNT(*) FROM dwh.orders", "connectionId", "6030"));
		JsonNode objects = call("validate", Map.of("sheet", Map.of("nodes", List.of(action), "edges", List.of()))).get("payload").get("validationObjects");
		assertEquals(1, objects.size(), objects.toString());
		// dwh.orders comes back upper-cased as DWH.ORDERS and is kept, although no sheet holds an
		// orders table.
		assertEquals("DWH.ORDERS", objects.get(0).get("statementObjectOwner").asText() + "." + objects.get(0).get("statementObjectName").asText());
	}

	@Test
	void moduleCommandWithADollarSignIsTakenLiterally() throws Exception {
		Map<String, Object> action = Map.of("id", 6020, "type", "ACTION", "attributes",
				Map.of("module", "I6_DOLLAR", "statement", "SELECT COUNT(*) FROM dwh.orders", "connectionId", "6030"));
		JsonNode response = call("validate", Map.of("sheet", Map.of("nodes", List.of(action), "edges", List.of())));
		assertTrue(response.get("error").isNull(), response.toString());
		assertEquals(1, response.get("payload").get("validationObjects").size(), response.toString());
	}

	@Test
	void validateSheetAnswersMissingSourcesAndModuleErrors() throws Exception {
		JsonNode errors = call("validateSheet", Map.of("sheetId", 6001)).get("payload").get("sheetValidationErrors");
		assertEquals(1, errors.size(), errors.toString());
		// Sheet 6001's action reads t_lookup, which has no node there. The single error is
		// SRC-MISSING, with the unqualified name upper-cased under owner DWH.
		assertEquals("SRC-MISSING DWH.T_LOOKUP", errors.get(0).get("errorType").asText() + " " + errors.get(0).get("errorMsg").asText());
		errors = call("validateSheet", Map.of("sheetId", 6002)).get("payload").get("sheetValidationErrors");
		// Sheet 6002's action 6021 uses module I6_FAIL, whose command is 'fail'. Its first error
		// must be VAL-SRC with code 3 and the action's name.
		assertEquals("VAL-SRC 3 failing", errors.get(0).get("errorType").asText() + " " + errors.get(0).get("errorCode").asInt() + " "
				+ errors.get(0).get("actionName").asText());
	}

	@Test
	void variablesFallThroughToTheParentAndTheInnermostWins() {
		VariableManager outer = new VariableManager();
		outer.addVariable(new Variable("a", "STRING", "outer"));
		outer.addVariable(new Variable("b", "STRING", "outer"));
		VariableManager inner = new VariableManager(outer);
		inner.addVariable(new Variable("b", "STRING", "inner"));
		inner.addVariable(new Variable("c", "LONG", "1"));
		// outer alone sees only its own a and b; inner sees a from outer, its own b, and c, in the
		// order a, b, c.
		assertEquals("a=outer b=outer", String.join(" ", outer.allVisibleVariables().stream().map(v -> v.getName() + "=" + v.getValue()).toList()));
		List<Variable> all = inner.allVisibleVariables();
		assertEquals("a=outer b=inner c=1", String.join(" ", all.stream().map(v -> v.getName() + "=" + v.getValue()).toList()));
	}

	@Test
	void validationObjectsMatchOnCommonDatabaseOwnerAndName() {
		// The statement side has owner " dwh " with spaces and a lower-case t_src; normalized()
		// trims and upper-cases them to DWH and T_SRC.
		ValidationObject statement = object(6030L, " dwh ", "t_src", null, null, null);
		ValidationObject model = object(null, null, null, 6030L, "DWH", "T_SRC");
		assertEquals("DWH T_SRC", statement.normalized().getStatementObjectOwner() + " " + statement.normalized().getStatementObjectName());
		// A match needs the same database, owner and name: a different database, 6031, fails, and
		// so does a missing model owner.
		assertTrue(statement.matches(model));
		assertFalse(statement.matches(object(null, null, null, 6031L, "DWH", "T_SRC")));
		assertFalse(statement.matches(object(null, null, null, 6030L, null, "T_SRC")));
		// With both sides set, the common values come from the statement side: database 6030 and
		// owner STAGE, not 6031 and DWH.
		ValidationObject both = object(6030L, "STAGE", "T_SRC", 6031L, "DWH", "T_SRC");
		assertEquals("6030 STAGE", both.getCommonDatabaseId() + " " + both.getCommonObjectOwner());
	}

	private static ValidationObject object(Long statementDb, String statementOwner, String statementName, Long modelDb, String modelOwner, String modelName) {
		ValidationObject vo = new ValidationObject();
		vo.setStatementDatabaseId(statementDb);
		vo.setStatementObjectOwner(statementOwner);
		vo.setStatementObjectName(statementName);
		vo.setModelDatabaseId(modelDb);
		vo.setModelObjectOwner(modelOwner);
		vo.setModelObjectName(modelName);
		return vo;
	}

}
