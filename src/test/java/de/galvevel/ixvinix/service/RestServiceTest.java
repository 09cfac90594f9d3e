/*
 * Sends commands to the service endpoint through the call helper of the test base, then checks the
 * JSON answer and the rows in the database. queue inserts current action-queue entries for action
 * 904900. control sends controlRun as user i4 and returns the whole answer, so a test can check
 * the error or the state afterwards. Control command names appear here in camel case and in lower
 * case in the scheduler tests, and both forms are sent.
 */
package de.galvevel.ixvinix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.galvevel.ixvinix.ServerTestBase;
import de.galvevel.ixvinix.entity.runshell.RunShellRequestPayload;
import de.galvevel.ixvinix.entity.runshell.RunShellResponsePayload;
import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.modules.ixvinixProgramCall;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The commands of POST /service for business areas, projects, control run, wait for status, next
 * start date and run shell. Rows of this class use ids around 904000.
 */
class RestServiceTest extends ServerTestBase {


	/**
	 * Each entry is current, with execution mode 'A', start mode 'A' and priority 1; only its id,
	 * instance and status vary.
	 */
	private static void queue(long queueId, long instanceId, String status) throws Exception {
		sql("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, action_name, status, execution_mode, priority, start_mode, is_current)"
				+ " VALUES (?, ?, 904900, 'i4 action', ?, 'A', 1, 'A', 'Y')", queueId, instanceId, status);
	}

	private JsonNode control(String command, long id) throws Exception {
		return call("controlRun", Map.of("controlCommand", command, "id", id, "user", "i4"));
	}

	/**
	 * findValuesAsText collects every elementType field in document order, which gives the
	 * project's element order.
	 */
	private static List<String> elements(JsonNode list) {
		return list.findValuesAsText("elementType");
	}

	@Test
	void businessAreasAreListedInTheirSorting() throws Exception {
		sql("INSERT INTO vv_ixvinix_business_area(business_area_id, business_area_name, business_area_description, icon_id, business_area_sorting)"
				+ " VALUES (904001, 'i4 area A', 'first by name', 3, 'zz2'), (904002, 'i4 area B', 'first by sorting', 4, 'zz1')");
		List<String> names = call("readBusinessAreas", Map.of()).get("payload").findValuesAsText("businessAreaName");
		// B comes first because its sorting 'zz1' is before 'zz2', even though its name is later.
		// The >= 0 check makes sure B is in the list at all.
		assertTrue(names.indexOf("i4 area B") < names.indexOf("i4 area A") && names.indexOf("i4 area B") >= 0, names.toString());
	}

	@Test
	void newProjectHasDefaultElementsThatCanBeExtendedAndReordered() throws Exception {
		// projectId -1 asks for a new project; the answer carries the id it was given, which must
		// be positive.
		JsonNode saved = call("saveProject", Map.of("project", Map.of("projectId", -1, "projectName", "i4 project", "projectTypeId", 1)));
		long id = saved.get("payload").get("projectId").asLong();
		assertTrue(id > 0, saved.toString());
		assertEquals("i4 project", call("readProject", Map.of("projectId", id)).get("payload").get("projectName").asText());
		assertTrue(call("readAllProjects", Map.of()).get("payload").findValuesAsText("projectName").contains("i4 project"));
		// A new project starts with the elements C and F.
		assertEquals(List.of("C", "F"), elements(call("readProjectElements", Map.of("projectId", id)).get("payload")));

		sql("INSERT INTO vv_sqts_diagram_group(sqts_diagram_group_id, sqts_diagram_group_name, sqts_diagram_folder_id) VALUES (904011, 'i4 sheet', 1)");
		// The order is a chain given by previousElementId: C (-2) comes first after 0, F (-1)
		// follows C, and the sheet 904011 follows F, added as disabled.
		List<Map<String, Object>> list = List.of(
				Map.of("elementType", "C", "elementId", -2, "previousElementId", 0, "enabled", true),
				Map.of("elementType", "F", "elementId", -1, "previousElementId", -2, "enabled", true),
				Map.of("elementType", "S", "elementId", 904011, "previousElementId", -1, "enabled", false));
		assertTrue(call("saveProjectElements", Map.of("projectId", id, "projectElements", list)).get("error").isNull());
		JsonNode read = call("readProjectElements", Map.of("projectId", id)).get("payload");
		assertEquals(List.of("C", "F", "S"), elements(read));
		assertEquals("i4 sheet", read.get(2).get("elementName").asText());
		assertFalse(read.get(2).get("enabled").asBoolean());

		// Changing only the previous ids reorders the chain: the sheet now follows C and F follows
		// the sheet, giving C, S, F.
		list = List.of(list.get(0), Map.of("elementType", "S", "elementId", 904011, "previousElementId", -2, "enabled", true),
				Map.of("elementType", "F", "elementId", -1, "previousElementId", 904011, "enabled", true));
		call("saveProjectElements", Map.of("projectId", id, "projectElements", list));
		assertEquals(List.of("C", "S", "F"), elements(call("readProjectElements", Map.of("projectId", id)).get("payload")));
	}

	@Test
	void earlierVersionAndDeletedProjectCanBeRead() throws Exception {
		// The 20 ms pauses place the timestamp strictly between the two saves, so reading at that
		// time gives the old name.
		long id = call("saveProject", Map.of("project", Map.of("projectId", -5, "projectName", "i4 old", "projectTypeId", 1)))
				.get("payload").get("projectId").asLong();
		Thread.sleep(20);
		String before = LocalDateTime.now().toString();
		Thread.sleep(20);
		call("saveProject", Map.of("project", Map.of("projectId", id, "projectName", "i4 new", "projectTypeId", 1)));
		assertEquals("i4 new", call("readProject", Map.of("projectId", id)).get("payload").get("projectName").asText());
		assertEquals("i4 old", call("readProject", Map.of("projectId", id, "timeStamp", before)).get("payload").get("projectName").asText());

		// The row is removed directly. readProject then answers error code -1, while
		// readDeletedProject still gives the last version, flagged as deleted.
		sql("DELETE FROM vv_ixvinix_project WHERE project_id = ?", id);
		assertEquals(-1, call("readProject", Map.of("projectId", id)).get("error").get("errorCode").asInt());
		JsonNode deleted = call("readDeletedProject", Map.of("projectId", id)).get("payload");
		assertEquals("i4 new", deleted.get("projectName").asText());
		assertTrue(deleted.get("deleted").asBoolean());
	}

	@Test
	void controlRunSuspendsResumesAndAbortsInstances() throws Exception {
		// two entries waiting for each other keep the resumed instance as it is
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, sqts_batch_id, status) VALUES (904021, 904900, 'A'), (904022, 904900, 'H')");
		// Both entries wait (D) and depend on each other through the rows below.
		queue(904031, 904021, "D");
		queue(904032, 904021, "D");
		sql("INSERT INTO sqts_batch_instance_dependency VALUES (904021, 904031, 904032), (904021, 904032, 904031)");
		queue(904033, 904022, "H");

		assertTrue(control("suspendBatch", 904021).get("error").isNull());
		assertEquals("I", value("SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = 904021"));
		control("resumeBatch", 904021);
		assertEquals("A", value("SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = 904021"));
		control("abortBatch", 904022);
		assertEquals("F", value("SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = 904022"));
		assertEquals("FK", value("SELECT status || execution_mode FROM sqts_action_queue WHERE sqts_queue_id = 904033"));
	}

	@Test
	void controlRunRestartsAndSkipsEntriesAndRefusesWrongOnes() throws Exception {
		// a suspended instance starts none of its entries
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, sqts_batch_id, status) VALUES (904041, 904900, 'I')");
		// The entries are one in error, one waiting and one finished, all in a suspended instance.
		queue(904051, 904041, "E");
		queue(904052, 904041, "W");
		queue(904053, 904041, "F");

		// A restart marks the old entry non-current and adds a new current entry in W. The query
		// leaves out the three fixed ids to find exactly that one entry.
		assertTrue(control("restartTask", 904051).get("error").isNull());
		assertEquals("N", value("SELECT is_current FROM sqts_action_queue WHERE sqts_queue_id = 904051"));
		assertEquals("1 W", value("SELECT COUNT(*) || ' ' || MAX(status) FROM sqts_action_queue WHERE sqts_batch_instance_id = 904041 AND is_current = 'Y' AND sqts_queue_id NOT BETWEEN 904051 AND 904053"));
		// Skipping the waiting entry gives a current entry with status F and mode K, while the
		// instance stays suspended.
		control("skipTask", 904052);
		assertEquals("FK", value("SELECT status || execution_mode FROM sqts_action_queue WHERE sqts_batch_instance_id = 904041 AND is_current = 'Y' AND execution_mode = 'K'"));
		assertEquals("I", value("SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = 904041"));

		// A finished entry can't be skipped, and an unknown command is named in the error message.
		JsonNode wrong = control("skipTask", 904053);
		assertEquals(7, wrong.get("requestId").asInt());
		assertTrue(wrong.get("error").get("errorMessage").asText().contains("cannot be skipped"), wrong.toString());
		assertTrue(control("fly", 904053).get("error").get("errorMessage").asText().contains("Unimplemented Command 'fly'"));
	}

	@Test
	void waitForStatusAnswersReachedStatusTimeoutAndItsErrors() throws Exception {
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, sqts_batch_id, status) VALUES (904061, 904900, 'H')");
		// The status argument lists several letters; the instance is in H, so "EH" counts as
		// reached at once.
		JsonNode reached = call("waitForStatus", Map.of("entityType", "I", "entityId", 904061, "status", "EH", "timeoutInSeconds", 5));
		assertTrue(reached.get("error").isNull() && reached.get("ixvinixError").isNull(), reached.toString());
		// With no status given, the wait runs out after 1 second with
		// ERR_TIMEOUT_DURING_CHANGE_WAIT.
		assertEquals("ERR_TIMEOUT_DURING_CHANGE_WAIT", call("waitForStatus", Map.of("entityType", "I", "entityId", 904061, "timeoutInSeconds", 1))
				.get("ixvinixError").get("errorId").asText());
		assertEquals("ERR_UNSUPPORTED_ENTITY_TYPE", call("waitForStatus", Map.of("entityType", "X", "entityId", 904061))
				.get("ixvinixError").get("errorId").asText());
		assertEquals("ERR_MISSING_ENTITY_ID", call("waitForStatus", Map.of("entityType", "Q")).get("ixvinixError").get("errorId").asText());
	}

	@Test
	void nextStartDateOfDailyBatchAndDisabledZeroInterval() throws Exception {
		// twelve hours from now, so that the scheduler does not start the batch during the tests
		int offset = (LocalDateTime.now().getHour() * 60 + 720) % 1440;
		sql("INSERT INTO vv_sqts_batch(sqts_batch_id, batch_name, frequency, day_offset, time_offset, is_enabled) VALUES (904071, 'i4 daily', 'DAILY', 0, ?, 'Y'),"
				+ " (904072, 'i4 interval', 'INTERVAL_MINUTE', 0, 0, 'Y')", offset);
		call("setBatchNextStartDate", Map.of("batchId", 904071));
		LocalDateTime next = Timestamp.valueOf(value("SELECT start_dt FROM ixvinix_batch_next_run WHERE batch_id = 904071")).toLocalDateTime();
		// The next start must fall on exactly that minute of the day, and within the coming 24
		// hours.
		assertEquals(offset, next.getHour() * 60 + next.getMinute());
		assertTrue(next.isAfter(LocalDateTime.now()) && next.isBefore(LocalDateTime.now().plusDays(1)), next.toString());

		// An interval batch with a zero offset gets disabled and no start date.
		call("setBatchNextStartDate", Map.of("batchId", 904072));
		assertEquals("N", value("SELECT is_enabled FROM vv_sqts_batch WHERE sqts_batch_id = 904072"));
		assertEquals(null, value("SELECT start_dt FROM ixvinix_batch_next_run WHERE batch_id = 904072"));
	}

	@Test
	void runShellAnswersOutputExitCodeAndKillsAtTimeLimit() throws Exception {
		JsonNode hi = call("runShell", Map.of("command", "echo hi"));
		assertEquals("hi", hi.get("payload").get("stdOut").asText().trim());
		assertTrue(hi.get("error").isNull());
		// The shell's exit code 3 becomes the error code, and its stderr goes to stdError.
		JsonNode exit = call("runShell", Map.of("command", "echo oops >&2; exit 3"));
		assertEquals(3, exit.get("error").get("errorCode").asInt());
		assertEquals("oops", exit.get("payload").get("stdError").asText().trim());

		long start = System.currentTimeMillis();
		// With a 1 second limit the process is killed before echo runs, so stdOut stays empty.
		JsonNode killed = call("runShell", Map.of("command", "sleep 20; echo after", "timeoutInSeconds", 1));
		assertTrue(killed.get("payload").get("wasKilled").asBoolean());
		assertEquals("", killed.get("payload").get("stdOut").asText());
		// Waits up to 5 seconds for every process whose command line ends with "sleep 20" to exit;
		// the whole call must take less than 10 seconds.
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith("sleep 20"))
				.forEach(p -> p.onExit().orTimeout(5, TimeUnit.SECONDS).join());
		assertEquals("Process was killed", killed.get("error").get("errorMessage").asText());
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	void interruptedCallProcessKillsTheProcess() throws Exception {
		// The request payload is built from a map, the same way as a JSON body.
		RunShellRequestPayload payload = JsonMapper.getMapper().convertValue(Map.of("command", "sleep 20"), RunShellRequestPayload.class);
		// A one-element array lets the thread's lambda hand back its result.
		RunShellResponsePayload[] result = new RunShellResponsePayload[1];
		Thread thread = new Thread(() -> {
			try {
				result[0] = ixvinixProgramCall.callProcess(payload);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		// After 500 ms the process is running. Interrupting the calling thread must make
		// callProcess return within 10 seconds, with wasKilled set and a non-zero error code.
		Thread.sleep(500);
		thread.interrupt();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertTrue(result[0].isWasKilled());
		assertNotEquals(0, result[0].getErrorCode());
	}
}
