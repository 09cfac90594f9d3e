/*
 * Runs batches end to end through the server's scheduler and checks the rows it leaves behind. The
 * fixture adds module types, modules and result types once. Each test then writes its own actions
 * and a batch, makes the batch due in ixvinix_batch_next_run, calls Wakeup and polls until the
 * scheduler has created an instance. After that it waits through the waitForStatus service call
 * and checks the queue, dependency, request and next-run rows. Control commands go through
 * controlRun. All tests share one database, so each test keeps to its own ids (7100s, 7200s, and
 * 79xxxxx for rows inserted directly) so that its rows stay apart from the others.
 */
package de.galvevel.ixvinix.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.galvevel.ixvinix.ServerTestBase;
import de.galvevel.ixvinix.db.StatementManager;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Batches of actions made as rows (ids 7000 to 7999), run by the scheduler of the server through
 * the module stand-in: module I7_OK answers, I7_FAIL fails, I7_SLEEP (a shell running sleep) runs
 * until it is killed.
 */
class SchedulerTest extends ServerTestBase {

	/**
	 * The SMTP server listens on a free port for the whole class; the mail test points the Spring
	 * mail sender at that port before the batch runs.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@Autowired
	private JavaMailSender mailSender;

	@BeforeAll
	static void modules() throws Exception {
		// The ${module_command} placeholder is filled with the module's own command, so I7_SLEEP
		// runs sh -c "sleep 60", which the kill test later looks for by its command line.
		sql("INSERT INTO vv_sqts_module_type(module_type_id, module_type_name, module_type_command) VALUES "
				+ "(7000, 'I7 stand-in', 'java stubs/ModuleStandIn.java ${module_command}'), (7001, 'I7 sleep', 'sh -c \"sleep ${module_command}\"')");
		sql("INSERT INTO vv_sqts_module(module, module_command, module_type_id) VALUES ('I7_OK', 'ok', 7000), ('I7_FAIL', 'fail', 7000), "
				+ "('I7_SLEEP', '60', 7001)");
		// These two result types, with logging enabled, are expected among the request results
		// that the first test reads.
		sql("INSERT INTO vv_sqts_result_type(result_type_id, result_type_name, log_enabled) VALUES (7061, 'tables_read', 'Y'), "
				+ "(7062, 'tables_written', 'Y')");
	}

	/** Action id writing table target from table source (object ids) through module. */
	private static void action(long id, String module, long source, long target) throws Exception {
		// Every action goes into diagram group 7000.
		sql("INSERT INTO vv_sqts_action(sqts_action_id, action_name, sqts_diagram_group_id) VALUES (?, ?, 7000)", id, "I7 action " + id);
		// Two attribute rows per action: the module that runs it and its statement, which copies
		// the source table into the target. For example, action(7101, ..., 7111, 7112) stores
		// INSERT INTO t7112 SELECT * FROM t7111.
		sql("INSERT INTO vv_sqts_node_attribute(node_type, node_id, attribute_name, attribute_value) VALUES ('ACTION', ?, 'module', ?), "
				+ "('ACTION', ?, 'statement', ?)", id, module, id, "INSERT INTO t" + target + " SELECT * FROM t" + source);
		// Source and target links decide order: an action that reads an object another action
		// writes depends on it, as the dependency assertion of the priority test shows.
		sql("INSERT INTO vv_sqts_action_source(sqts_action_id, sqts_object_id) VALUES (?, ?)", id, source);
		sql("INSERT INTO vv_sqts_action_target(sqts_action_id, sqts_object_id) VALUES (?, ?)", id, target);
	}

	/** A daily batch of the actions, due now; answers its instance once the scheduler made it. */
	private long runBatch(long batchId, long... actions) throws Exception {
		// The DAILY offset only matters for later runs; the first start comes from the next-run
		// row below.
		sql("INSERT INTO vv_sqts_batch(sqts_batch_id, batch_name, frequency, day_offset, time_offset, is_enabled) VALUES (?, ?, 'DAILY', 0, 120, 'Y')",
				batchId, "I7 batch " + batchId);
		for (long action : actions) {
			sql("INSERT INTO vv_sqts_batch_action(sqts_batch_id, sqts_action_id) VALUES (?, ?)", batchId, action);
		}
		// A next-run row at CURRENT_TIMESTAMP makes the batch due at once.
		sql("INSERT INTO ixvinix_batch_next_run(batch_id, start_dt) VALUES (?, CURRENT_TIMESTAMP)", batchId);
		SchedulerService.Wakeup();
		// Polls up to 100 times at 100 ms, about 10 seconds, then fails the test.
		for (int i = 0; i < 100; i++) {
			List<Object> instance = column("SELECT sqts_batch_instance_id FROM sqts_batch_instance WHERE sqts_batch_id = ?", batchId);
			if (!instance.isEmpty()) {
				return ((Number) instance.get(0)).longValue();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no instance of batch " + batchId);
	}

	/**
	 * Used with 'I' for a batch instance and 'Q' for a queue entry, with a 60 second limit. A
	 * timeout comes back as an ixvinixError, so true means the status was reached.
	 */
	private boolean waitFor(char entityType, long id, String status) throws Exception {
		return call("waitForStatus", Map.of("entityType", entityType, "entityId", id, "status", status, "timeoutInSeconds", 60))
				.path("ixvinixError").isNull();
	}

	/**
	 * Only the current entry is taken, because a restart leaves the old entry with is_current 'N'
	 * and adds a new one.
	 */
	private long queueId(long instanceId, long actionId) throws Exception {
		return ((Number) column("SELECT sqts_queue_id FROM sqts_action_queue WHERE sqts_batch_instance_id = ? AND sqts_action_id = ? AND is_current = 'Y'",
				instanceId, actionId).get(0)).longValue();
	}


	/**
	 * Fails the test with the command as its message if controlRun answers with an error.
	 */
	private void control(String command, long id) throws Exception {
		assertTrue(call("controlRun", Map.of("controlCommand", command, "id", id, "user", "i7")).path("error").isNull(), command);
	}

	@Test
	void dueBatchRunsToFinishedAndMails() throws Exception {
		((JavaMailSenderImpl) mailSender).setPort(greenMail.getSmtp().getPort());
		// Appends the ${status_text} placeholder to the mail template for status F, so the body
		// compared at the end carries the instance's status text.
		sql("UPDATE vv_sqts_config SET config_value = config_value || '${status_text}' WHERE config_key2 = 'MAIL' AND config_key4 = 'F'");
		// The chain 7111 → 7112 → 7113 makes 7102 read what 7101 writes, so 7102 may only start
		// after 7101 ends, which the end/start comparison below checks.
		action(7101, "I7_OK", 7111, 7112);
		action(7102, "I7_OK", 7112, 7113);
		sql("INSERT INTO vv_sqts_batch_mail(sqts_batch_id, mail_address) VALUES (7100, 'ops@example.org')");
		long instance = runBatch(7100, 7101, 7102);
		assertTrue(waitFor('I', instance, "F"));

		// Both entries end in F with 2 processed rows, ordered by action id.
		assertEquals(List.of("F 2", "F 2"), column("SELECT status || ' ' || rows_processed FROM sqts_action_queue WHERE sqts_batch_instance_id = ? "
				+ "ORDER BY sqts_action_id", instance));
		assertEquals(List.of(true), column("SELECT a.end_dt <= b.start_dt FROM sqts_action_queue a, sqts_action_queue b WHERE a.sqts_queue_id = ? "
				+ "AND b.sqts_queue_id = ?", queueId(instance, 7101), queueId(instance, 7102)));
		// Result types of the requests behind the second entry (ref_id_type 'Q'); they include the
		// two types added in the fixture.
		assertEquals(List.of("log", "rows_processed", "stderror", "tables_read", "tables_written"), column("SELECT DISTINCT t.result_type_name "
				+ "FROM sqts_request r JOIN sqts_request_result x ON x.request_id = r.request_id JOIN vv_sqts_result_type t ON t.result_type_id = x.result_type_id "
				+ "WHERE r.ref_id = ? AND r.ref_id_type = 'Q' ORDER BY 1", queueId(instance, 7102)));
		// Once the run ends, the scheduler has moved the batch's next start into the future.
		assertEquals(1, column("SELECT start_dt FROM ixvinix_batch_next_run WHERE batch_id = 7100 AND start_dt > CURRENT_TIMESTAMP").size());

		// Waits up to 10 seconds for one mail.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("ops@example.org", mail.getAllRecipients()[0].toString());
		assertEquals("ixvinix@localhost", mail.getFrom()[0].toString());
		assertEquals("Batch I7 batch 7100, instance " + instance + ", has finished.", GreenMailUtil.getBody(mail).trim());
	}

	@Test
	void priorityIsThePreviousDurationToTheEndOfTheRunPlan() throws Exception {
		action(7201, "I7_OK", 7211, 7212);
		action(7202, "I7_OK", 7212, 7213);
		action(7203, "I7_OK", 7299, 7214);
		// Earlier, non-current runs in another instance give the previous durations: 30 for 7201,
		// 20 for 7202 and 40 for 7203.
		sql("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, status, is_current, end_dt, duration) VALUES "
				+ "(7900201, 7900200, 7201, 'F', 'N', CURRENT_TIMESTAMP, 30), (7900202, 7900200, 7202, 'F', 'N', CURRENT_TIMESTAMP, 20), "
				+ "(7900203, 7900200, 7203, 'F', 'N', CURRENT_TIMESTAMP, 40)");
		long instance = runBatch(7200, 7201, 7202, 7203);
		assertTrue(waitFor('I', instance, "F"));
		// Priority adds the durations along the remaining chain: 7201 runs before 7202, so its
		// priority is 30 + 20 = 50. 7202 ends its chain with 20. 7203 reads t7299, which no action
		// writes, so it stands alone with 40.
		assertEquals(List.of("7201 50 30", "7202 20 20", "7203 40 40"), column("SELECT sqts_action_id || ' ' || priority || ' ' || previous_duration "
				+ "FROM sqts_action_queue WHERE sqts_batch_instance_id = ? ORDER BY 1", instance));
		assertEquals(List.of(queueId(instance, 7201)), column("SELECT depends_on_sqts_queue_id FROM sqts_batch_instance_dependency "
				+ "WHERE dependent_sqts_queue_id = ?", queueId(instance, 7202)));
	}

	@Test
	void failedActionEndsItsInstanceInErrorAndRunsAgainOnRestart() throws Exception {
		action(7301, "I7_FAIL", 7311, 7312);
		long instance = runBatch(7300, 7301);
		assertTrue(waitFor('I', instance, "E"));
		long failed = queueId(instance, 7301);
		// The failing module ends its entry with error code 3.
		assertEquals(List.of("E 3"), column("SELECT status || ' ' || error_code FROM sqts_action_queue WHERE sqts_queue_id = ?", failed));

		// Switching the module to 'ok' makes the restarted entry succeed. The queueId call after
		// the restart finds the new current entry, not the failed one.
		sql("UPDATE vv_sqts_module SET module_command = 'ok' WHERE module = 'I7_FAIL'");
		control("restarttask", failed);
		assertTrue(waitFor('I', instance, "F"));
		assertEquals(List.of("F"), column("SELECT status FROM sqts_action_queue WHERE sqts_queue_id = ?", queueId(instance, 7301)));
	}

	@Test
	void killEndsTheRunningModule() throws Exception {
		action(7401, "I7_SLEEP", 7411, 7412);
		long instance = runBatch(7400, 7401);
		long running = queueId(instance, 7401);
		// Waits until the entry is active; the 500 ms pause then gives the shell time to start
		// sleep.
		assertTrue(waitFor('Q', running, "A"));
		Thread.sleep(500);
		// Both the shell (sh -c "sleep 60") and the sleep process end with "sleep 60", so exactly
		// two descendants match.
		List<ProcessHandle> module = ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").endsWith("sleep 60")).toList();
		assertEquals(2, module.size(), "the shell and its sleep");
		control("killtask", running);
		assertTrue(waitFor('I', instance, "E"));
		// A killed entry ends in E with error code -9.
		assertEquals(List.of("E -9"), column("SELECT status || ' ' || error_code FROM sqts_action_queue WHERE sqts_queue_id = ?", running));
		// Each process must exit within 5 seconds, otherwise join throws and the test fails.
		module.forEach(p -> p.onExit().orTimeout(5, TimeUnit.SECONDS).join());
	}

	@Test
	void suspendedInstanceStartsNothingUntilResumedAndSkipLetsTheDependentRun() throws Exception {
		action(7501, "I7_OK", 7511, 7512);
		action(7502, "I7_OK", 7512, 7513);
		// The instance is suspended before its entries exist, so the scheduler has no chance to
		// start 7501.
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, status, start_dt) VALUES (7900500, 'A', CURRENT_TIMESTAMP)");
		control("suspendbatch", 7900500);
		// 7501 waits to start (W), while 7502 waits on its dependency (D); the row below makes
		// 7900502 depend on 7900501.
		sql("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, status, is_current, priority) VALUES "
				+ "(7900501, 7900500, 7501, 'W', 'Y', 0), (7900502, 7900500, 7502, 'D', 'Y', 0)");
		sql("INSERT INTO sqts_batch_instance_dependency VALUES (7900500, 7900502, 7900501)");
		// Skipping 7501 releases 7502 to W, but the suspended instance must not start it.
		control("skiptask", 7900501);
		assertTrue(waitFor('Q', 7900502, "W"));
		SchedulerService.Wakeup();
		Thread.sleep(1000);
		assertEquals(List.of("I W"), column("SELECT i.status || ' ' || q.status FROM sqts_batch_instance i JOIN sqts_action_queue q "
				+ "ON q.sqts_batch_instance_id = i.sqts_batch_instance_id WHERE q.sqts_queue_id = 7900502"));

		control("resumebatch", 7900500);
		assertTrue(waitFor('I', 7900500, "F"));
		// After resuming, the skipped 7501 ends as F with execution mode K, and 7502 runs normally
		// with no mode, shown as N by COALESCE.
		assertEquals(List.of("7501 F K", "7502 F N"), column("SELECT sqts_action_id || ' ' || status || ' ' || COALESCE(execution_mode, 'N') "
				+ "FROM sqts_action_queue WHERE sqts_batch_instance_id = 7900500 AND is_current = 'Y' ORDER BY 1"));
	}

	@Test
	void dependencyLoopIsReportedAndNotRun() throws Exception {
		// Each action writes the table the other reads (t7611 ↔ t7612), so the dependencies form a
		// loop.
		action(7601, "I7_OK", 7611, 7612);
		action(7602, "I7_OK", 7612, 7611);
		long instance = runBatch(7600, 7601, 7602);
		assertTrue(waitFor('I', instance, "E"));
		assertEquals(List.of("Loop detected.. please check the batch dependency's"), column("SELECT status_text FROM sqts_batch_instance "
				+ "WHERE sqts_batch_instance_id = ?", instance));
		// The loop is found before any queue entry is written.
		assertEquals(List.of(0L), column("SELECT COUNT(*) FROM sqts_action_queue WHERE sqts_batch_instance_id = ?", instance));
	}

	@Test
	void executorFailureHandedToTheSchedulerEndsEntryAndInstanceInError() throws Exception {
		sql("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, status) VALUES (7900700, 'A')");
		sql("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, action_name, status, is_current) VALUES "
				+ "(7900701, 7900700, 7701, 'I7 lost', 'A', 'Y')");
		// Hands the scheduler an executor failure for an entry that is already active; the entry
		// gets error code -1 with the given text, and the instance gets a text that names the
		// action.
		SchedulerService.Wakeup("SetQueueToError", 7900701, "Exception during start of sub process");
		assertTrue(waitFor('I', 7900700, "E"));
		assertEquals(List.of("E -1 Exception during start of sub process"), column("SELECT status || ' ' || error_code || ' ' || status_text "
				+ "FROM sqts_action_queue WHERE sqts_queue_id = 7900701"));
		assertEquals(List.of("Action I7 lost ended with an error"), column("SELECT status_text FROM sqts_batch_instance WHERE sqts_batch_instance_id = 7900700"));
	}

	@Test
	void statementManagerPreparesAllSchedulerStatements() throws Exception {
		// main runs with no arguments first and must not throw; the statement resource must then
		// yield 26 entries, so adding or removing a scheduler statement changes this number.
		StatementManager.main(new String[0]);
		assertEquals(26, new StatementManager().loadFromResource(SchedulerService.STATEMENTS).size());
	}
}
