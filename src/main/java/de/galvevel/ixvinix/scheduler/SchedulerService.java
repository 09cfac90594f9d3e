package de.galvevel.ixvinix.scheduler;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.db.DB;
import de.galvevel.ixvinix.db.StatementManager;
import de.galvevel.ixvinix.executor.ExecutorService;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.service.runelements.Task;
import de.galvevel.ixvinix.service.setbatchnextstartdate.SetBatchNextStartDateService;
import de.galvevel.ixvinix.utils.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * The scheduler: creates batch instances when their batches are due, moves queue entries and
 * instances through their statuses and starts an ExecutorService for each entry chosen to run.
 * Each cycle runs when the interval has passed or at once after Wakeup().
 */
public class SchedulerService {

	private static final String CLASS = "SCHEDULERSERVICE";

	/** The resource holding the SQL of the statements DB.prepareCursors prepares. */
	public static final String STATEMENTS = "/DB_sql.hjson";

	/**
	 * Guards wakeupPending. It is static, like Wakeup, so every instance shares it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Set by Wakeup, so a call that comes while a cycle runs is not lost: the wait after that
	 * cycle is skipped.
	 */
	private static boolean wakeupPending = false;

	/** Entries handed over with Wakeup("SetQueueToError", ...): queue id and message. */
	private static final Queue<Object[]> queueErrors = new ConcurrentLinkedQueue<>();

	/**
	 * Volatile, because stopScheduler is called from another thread.
	 */
	private volatile boolean running = true;

	/**
	 * Milliseconds to wait between cycles when no wakeup comes.
	 */
	private long interval = 2000;

	private JavaMailSender mailSender;

	private DB db;

	/** Entries in status C already handed to an executor that has not yet set them active. */
	private final Set<Long> spawned = new HashSet<>();

	/** Instances that ended in this cycle, with their status; mailed after the commit. */
	private final Map<Long, String> ended = new LinkedHashMap<>();

	public SchedulerService() {
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	/**
	 * Runs the cycles until stopScheduler is called; the repository connection and the prepared
	 * statements are kept for the whole time.
	 */
	public void schedule() throws Exception {
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			saveMissingStatements(conn);
			db = new DB(conn);
			db.prepareCursors();
			createASession();
			// Commits the saved statements and the session changes together, before the first
			// cycle.
			conn.commit();
			Log.writeInfo(CLASS, "schedule", "Scheduler running, interval " + interval + " ms");

			while (running) {
				try {
					cycle();
				} catch (Exception e) {
					Log.writeInfo(CLASS, "schedule", e);
					conn.rollback();
					ended.clear();
				}
				synchronized (LOCK) {
					// A wakeup or a stop during the cycle skips the wait. wait releases LOCK, so
					// Wakeup can get in while the scheduler waits.
					if (!wakeupPending && running) {
						LOCK.wait(interval);
					}
					// Cleared after every wait, so several wakeups before this point result in one
					// cycle.
					wakeupPending = false;
				}
			}
		}
		Log.writeInfo(CLASS, "schedule", "Scheduler stopped");
	}

	public void stopScheduler() {
		// Wakeup ends a running wait at once, instead of after the interval.
		running = false;
		Wakeup();
	}

	public static void Wakeup() {
		synchronized (LOCK) {
			wakeupPending = true;
			LOCK.notifyAll();
		}
	}

	/**
	 * Only the action "SetQueueToError" is known: the next cycle sets the entry to E with the
	 * message.
	 */
	public static void Wakeup(String action, long queueId, String message) {
		if ("SetQueueToError".equals(action)) {
			// Queued for the scheduler's thread, which makes the update on its own connection in
			// the next cycle.
			queueErrors.add(new Object[] { queueId, message });
		} else {
			Log.writeInfo(CLASS, "Wakeup", "Unknown action " + action);
		}
		Wakeup();
	}

	/**
	 * Saves the statements of the resource whose names the repository lacks, so a new repository
	 * gets them all and a statement changed in the repository is kept.
	 */
	static void saveMissingStatements(Connection conn) throws Exception {
		Map<String, String> inDb = new StatementManager().loadFromDB(conn);
		StatementManager sm = new StatementManager();
		sm.loadFromResource(STATEMENTS);
		// Only names are compared, so a statement whose SQL differs keeps the repository's text.
		sm.getStatementMap().keySet().removeAll(inDb.keySet());
		if (!sm.getStatementMap().isEmpty()) {
			Log.writeInfo(CLASS, "saveMissingStatements", "Saving " + sm.getStatementMap().keySet());
			sm.saveToDB(conn);
		}
	}

	private void cycle() throws Exception {
		Connection conn = db.getConnection();
		Object[] queueError;
		// Handed-over errors come first in each cycle and are committed together with
		// finalizeActions.
		while ((queueError = queueErrors.poll()) != null) {
			db.scheduleUpdate1.setString(1, (String) queueError[1]);
			db.scheduleUpdate1.setTimestamp(2, DB.now());
			db.scheduleUpdate1.setLong(3, (Long) queueError[0]);
			// The logged count is 0 when no entry had that queue id.
			Log.writeInfo(CLASS, "SetQueueToError", queueError[0] + ": " + db.scheduleUpdate1.executeUpdate() + " " + queueError[1]);
		}
		finalizeActions();
		// Errors and returned entries are stored before new instances are made.
		conn.commit();
		checkAndScheduleBatches();
		startWaitingWorkflows();
		// Runs after finalizeActions, so entries that returned in this cycle release their
		// dependents and end their instances in the same cycle.
		afterQueueChange();
		addWaitingTasks();
		conn.commit();
		// Runs after the commit, so the entries in C are committed before any executor starts.
		spawnTasks();
		// Mails go out only after the cycle's commits.
		for (Map.Entry<Long, String> instance : ended.entrySet()) {
			notifyBatch(instance.getKey(), instance.getValue());
		}
		ended.clear();
	}

	/**
	 * Entries that an earlier run of the server left chosen (C) go back to W, those it left active
	 * (A) to E; this server's instance is recorded.
	 */
	private void createASession() throws Exception {
		Timestamp now = DB.now();
		db.createASessionUpdate1.setString(1, "Left active by an earlier run of the server");
		db.createASessionUpdate1.setTimestamp(2, now);
		int taken = db.createASessionUpdate1.executeUpdate();
		String uuid = DbUtils.getIxvinixInstanceUuid();
		db.createASessionUpdate2.setTimestamp(1, now);
		db.createASessionUpdate2.setString(2, uuid);
		db.createASessionUpdate2.executeUpdate();
		Log.writeInfo(CLASS, "createASession", "Instance " + uuid + ", entries taken over: " + taken);
	}

	/**
	 * Each enabled batch that is due gets an instance in W with one current entry per action, D
	 * where the action reads an object another action of the batch writes, else W; the priority
	 * is the previous duration to the end of the run plan. A dependency loop puts the instance to
	 * E without entries, a batch without actions to F. Then the next run is set.
	 */
	private void checkAndScheduleBatches() throws Exception {
		Connection conn = db.getConnection();
		List<Long> due = new ArrayList<>();
		db.checkAndScheduleBatchesSelect2.setTimestamp(1, DB.now());
		try (ResultSet rs = db.checkAndScheduleBatchesSelect2.executeQuery()) {
			while (rs.next()) {
				due.add(rs.getLong(1));
			}
		}
		for (long batchId : due) {
			db.restartBatchCheckRerun.setLong(1, batchId);
			long waiting;
			// A waiting instance of the same batch blocks a new one. The next start is still set
			// below, so this run is skipped, not postponed.
			try (ResultSet rs = db.restartBatchCheckRerun.executeQuery()) {
				waiting = rs.next() ? rs.getLong(1) : 0;
			}
			if (waiting > 0) {
				Log.writeInfo(CLASS, "checkAndScheduleBatches", "Batch " + batchId + " is due while an instance of it still waits, no new instance");
			} else {
				scheduleBatch(conn, batchId);
			}
			// Committed per batch, so an error in a later batch keeps the instances already made.
			conn.commit();
			SetBatchNextStartDateService.setBatchNextStartDT(batchId);
		}
	}

	private void scheduleBatch(Connection conn, long batchId) throws Exception {
		Map<Long, Task> tasks = new LinkedHashMap<>();
		Map<Long, Object[]> entries = new LinkedHashMap<>();
		List<long[]> dependencies = new ArrayList<>();
		db.checkAndScheduleBatchesSelect3.setLong(1, batchId);
		db.checkAndScheduleBatchesSelect3.setLong(2, batchId);
		try (ResultSet rs = db.checkAndScheduleBatchesSelect3.executeQuery()) {
			while (rs.next()) {
				long actionId = rs.getLong(1);
				// Rows come one per action and dependency. The first row of an action creates its
				// task and queue id, and later rows only add dependencies.
				if (!tasks.containsKey(actionId)) {
					long queueId = DbUtils.getNextRun(conn);
					tasks.put(actionId, new Task(queueId, actionId, rs.getLong(3)));
					entries.put(actionId, new Object[] { queueId, rs.getString(2), "W", rs.getLong(3) });
				}
				long dependsOn = rs.getLong(4);
				// getLong answered 0 for a null column, so wasNull decides whether there is a
				// dependency. Any dependency puts the entry in D instead of W.
				if (!rs.wasNull()) {
					dependencies.add(new long[] { actionId, dependsOn });
					entries.get(actionId)[2] = "D";
				}
			}
		}
		for (long[] dependency : dependencies) {
			// Linked only after all rows are read, because a dependency may name an action whose
			// row comes later.
			tasks.get(dependency[0]).addDependsOn(tasks.get(dependency[1]));
		}

		long instanceId = DbUtils.getNextRun(conn);
		Timestamp now = DB.now();
		String status = tasks.isEmpty() ? "F" : "W";
		String statusText = tasks.isEmpty() ? "The batch has no actions" : null;
		Map<Long, Long> priorities = new LinkedHashMap<>();
		try {
			for (Map.Entry<Long, Task> task : tasks.entrySet()) {
				// Any exception here, not only a dependency loop, makes the instance E with the
				// exception's message.
				priorities.put(task.getKey(), task.getValue().getMinDurationToEnd(tasks.size()));
			}
		} catch (Exception e) {
			status = "E";
			statusText = e.getMessage();
		}

		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sqts_batch_instance(sqts_batch_instance_id, sqts_batch_id, status, error_code, "
				+ "status_text, start_dt, end_dt) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setLong(1, instanceId);
			ps.setLong(2, batchId);
			ps.setString(3, status);
			// error_code is -1 for E and 0 otherwise. W instances get no start or end, while F and
			// E start and end now.
			ps.setLong(4, "E".equals(status) ? -1 : 0);
			ps.setString(5, statusText);
			ps.setTimestamp(6, "W".equals(status) ? null : now);
			ps.setTimestamp(7, "W".equals(status) ? null : now);
			ps.executeUpdate();
		}
		Log.writeInfo(CLASS, "checkAndScheduleBatches", "Batch " + batchId + ": instance " + instanceId + " in " + status
				+ (statusText == null ? "" : ", " + statusText));
		// F and E instances end at once: they get no entries and are mailed in this cycle.
		if (!"W".equals(status)) {
			ended.put(instanceId, status);
			return;
		}

		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sqts_action_queue(sqts_queue_id, sqts_batch_instance_id, sqts_action_id, "
				+ "action_name, status, execution_mode, priority, start_mode, insert_dt, is_current, insert_user, max_temp_space_bytes, "
				+ "previous_duration) VALUES (?, ?, ?, ?, ?, 'N', ?, 'S', ?, 'Y', 'SCHEDULER', 0, ?)")) {
			for (Map.Entry<Long, Object[]> entry : entries.entrySet()) {
				long actionId = entry.getKey();
				ps.setLong(1, (Long) entry.getValue()[0]);
				ps.setLong(2, instanceId);
				ps.setLong(3, actionId);
				ps.setString(4, (String) entry.getValue()[1]);
				ps.setString(5, (String) entry.getValue()[2]);
				// Every action has a priority here, because a failure above would have left the
				// instance in E.
				ps.setLong(6, priorities.get(actionId));
				ps.setTimestamp(7, now);
				ps.setLong(8, (Long) entry.getValue()[3]);
				ps.executeUpdate();
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO sqts_batch_instance_dependency(sqts_batch_instance_id, dependent_sqts_queue_id, "
				+ "depends_on_sqts_queue_id) VALUES (?, ?, ?)")) {
			for (long[] dependency : dependencies) {
				ps.setLong(1, instanceId);
				// Dependencies are stored by queue id, not by action id.
				ps.setLong(2, tasks.get(dependency[0]).getActionQueueId());
				ps.setLong(3, tasks.get(dependency[1]).getActionQueueId());
				ps.executeUpdate();
			}
		}
	}

	/** A W instance starts when no earlier instance of its batch is active or suspended. */
	private void startWaitingWorkflows() throws Exception {
		List<long[]> waiting = new ArrayList<>();
		try (ResultSet rs = db.startWaitingWorkflowsSelect1.executeQuery()) {
			while (rs.next()) {
				waiting.add(new long[] { rs.getLong(1), rs.getLong(2) });
			}
		}
		try (PreparedStatement start = db.getConnection().prepareStatement(
				"UPDATE sqts_batch_instance SET status = 'A', start_dt = ? WHERE sqts_batch_instance_id = ? AND status = 'W'")) {
			for (long[] instance : waiting) {
				db.startWaitingWorkflowsSelect2.setLong(1, instance[1]);
				db.startWaitingWorkflowsSelect2.setLong(2, instance[0]);
				try (ResultSet rs = db.startWaitingWorkflowsSelect2.executeQuery()) {
					// A count above 0 means an earlier instance of the batch is still active or
					// suspended, so this one is tried again in a later cycle.
					if (rs.next() && rs.getLong(1) > 0) {
						continue;
					}
				}
				start.setTimestamp(1, DB.now());
				start.setLong(2, instance[0]);
				start.executeUpdate();
				Log.writeInfo(CLASS, "startWaitingWorkflows", "Instance " + instance[0] + " started");
			}
		}
	}

	/** Returned entries (R) become F, or E when their error code is not 0. */
	private void finalizeActions() throws Exception {
		Map<Long, Object[]> returned = new LinkedHashMap<>();
		try (ResultSet rs = db.finalizeActionsSelect1.executeQuery()) {
			while (rs.next()) {
				returned.put(rs.getLong(1), new Object[] { rs.getLong(2), rs.getTimestamp(3) });
			}
		}
		for (Map.Entry<Long, Object[]> entry : returned.entrySet()) {
			Timestamp now = DB.now();
			Timestamp start = (Timestamp) entry.getValue()[1];
			String status = (Long) entry.getValue()[0] == 0 ? "F" : "E";
			db.finalizeActionsUpdate1.setString(1, status);
			db.finalizeActionsUpdate1.setTimestamp(2, now);
			// Whole seconds, truncated, and 0 when the entry has no start time. Example: a start
			// 90.7 seconds ago gives 90.
			db.finalizeActionsUpdate1.setLong(3, start == null ? 0 : (now.getTime() - start.getTime()) / 1000);
			db.finalizeActionsUpdate1.setLong(4, entry.getKey());
			db.finalizeActionsUpdate1.executeUpdate();
			Log.writeInfo(CLASS, "finalizeActions", "Entry " + entry.getKey() + " " + status);
		}
	}

	/**
	 * D entries whose dependencies are all F become W; an instance with a current entry in E
	 * becomes E, an active one whose current entries are all F becomes F.
	 */
	private void afterQueueChange() throws Exception {
		db.afterQueueChangeUpdate1.executeUpdate();
		Map<Long, String[]> changed = new LinkedHashMap<>();
		try (ResultSet rs = db.afterQueueChangeSelect1.executeQuery()) {
			while (rs.next()) {
				changed.put(rs.getLong(1), new String[] { rs.getString(2), rs.getString(3) });
			}
		}
		for (Map.Entry<Long, String[]> instance : changed.entrySet()) {
			String status = instance.getValue()[0];
			PreparedStatement ps;
			// Any status other than F is handled as E. The second column names the action for the
			// message.
			if ("F".equals(status)) {
				ps = db.afterQueueChangeUpdate2;
				ps.setTimestamp(1, DB.now());
				ps.setLong(2, instance.getKey());
			} else {
				ps = db.afterQueueChangeUpdate3;
				ps.setString(1, "Action " + instance.getValue()[1] + " ended with an error");
				ps.setTimestamp(2, DB.now());
				ps.setLong(3, instance.getKey());
			}
			// Recorded only when a row changed, so an update that touches nothing mails nothing.
			if (ps.executeUpdate() > 0) {
				ended.put(instance.getKey(), status);
				Log.writeInfo(CLASS, "afterQueueChange", "Instance " + instance.getKey() + " " + status);
			}
		}
	}

	/** W entries of active instances become C, highest priority first. */
	private void addWaitingTasks() throws Exception {
		List<Long> waiting = new ArrayList<>();
		try (ResultSet rs = db.addWaitingTasksSelect1.executeQuery()) {
			while (rs.next()) {
				waiting.add(rs.getLong(1));
			}
		}
		for (long queueId : waiting) {
			db.addWaitingTasksUpdate1.setLong(1, queueId);
			db.addWaitingTasksUpdate1.executeUpdate();
		}
	}

	/**
	 * Each C entry of an active instance gets an ExecutorService on a thread of its own, once;
	 * the executor sets it to A.
	 */
	private void spawnTasks() throws Exception {
		List<Long> chosen = new ArrayList<>();
		try (ResultSet rs = db.spawnTasksSelect1.executeQuery()) {
			while (rs.next()) {
				chosen.add(rs.getLong(1));
			}
		}
		// Forgets the entries that are no longer in C. An entry that returns to C later can be
		// spawned again.
		spawned.retainAll(chosen);
		for (long queueId : chosen) {
			// Still in C but already handed over, so no second executor is started.
			if (spawned.contains(queueId)) {
				continue;
			}
			long instanceId, actionId;
			db.spawnTasksSelect2.setLong(1, queueId);
			try (ResultSet rs = db.spawnTasksSelect2.executeQuery()) {
				rs.next();
				instanceId = rs.getLong(1);
				actionId = rs.getLong(2);
			}
			db.spawnTasksSelect4.setLong(1, instanceId);
			try (ResultSet rs = db.spawnTasksSelect4.executeQuery()) {
				// An instance that is no longer active gets no executor. Its entry is not
				// remembered, so it is checked again in the next cycle.
				if (!rs.next() || !"A".equals(rs.getString(1))) {
					continue;
				}
			}
			// The instance's start is the time the action's sheet is built for.
			Timestamp scheduleDt = null;
			db.spawnTasksSelect3.setLong(1, instanceId);
			try (ResultSet rs = db.spawnTasksSelect3.executeQuery()) {
				if (rs.next()) {
					scheduleDt = rs.getTimestamp(1);
				}
			}
			// Falls back to now when the instance has no start time.
			Thread thread = new Thread(new ExecutorService(instanceId, queueId, actionId, scheduleDt == null ? DB.now() : scheduleDt),
					"Executor " + queueId);
			thread.setDaemon(true);
			spawned.add(queueId);
			thread.start();
		}
		db.getConnection().commit();
	}

	/**
	 * Mails the end of an instance to the batch's mailing list, from the configured sender, with
	 * the message text of the repository for that status.
	 */
	private void notifyBatch(long instanceId, String status) {
		try {
			Long batchId = null;
			String batchName = null, sender = null, text = null, statusText = null;
			List<String> to = new ArrayList<>();
			db.notifyBatchSelectBatchId.setLong(1, instanceId);
			try (ResultSet rs = db.notifyBatchSelectBatchId.executeQuery()) {
				if (rs.next()) {
					batchId = rs.getLong(1);
				}
			}
			// An instance without a row, or a batch without a mailing list, is not mailed, and
			// neither case is logged.
			if (batchId == null) {
				return;
			}
			db.notifyBatchSelectMailingList.setLong(1, batchId);
			try (ResultSet rs = db.notifyBatchSelectMailingList.executeQuery()) {
				while (rs.next()) {
					to.add(rs.getString(1));
				}
			}
			if (to.isEmpty()) {
				return;
			}
			// Checked only after the mailing list, so batches without recipients never log the
			// missing sender.
			if (mailSender == null) {
				Log.writeInfo(CLASS, "notifyBatch", "No mail sender, spring.mail.host is not set");
				return;
			}
			db.notifyBatchSelectBatchName.setLong(1, batchId);
			try (ResultSet rs = db.notifyBatchSelectBatchName.executeQuery()) {
				if (rs.next()) {
					batchName = rs.getString(1);
				}
			}
			try (ResultSet rs = db.notifyBatchSelectSender.executeQuery()) {
				if (rs.next()) {
					sender = rs.getString(1);
				}
			}
			db.notifyBatchSelectInstance.setLong(1, instanceId);
			try (ResultSet rs = db.notifyBatchSelectInstance.executeQuery()) {
				if (rs.next()) {
					// The stored status and text replace those passed in. Without a row, the
					// passed status stays.
					status = rs.getString(1);
					statusText = rs.getString(2);
				}
			}
			db.notifyBatchGetMessageText.setString(1, status);
			try (ResultSet rs = db.notifyBatchGetMessageText.executeQuery()) {
				text = rs.next() ? rs.getString(1) : "Batch ${batch_name}, instance ${instance_id}: ${status}";
			}
			db.getConnection().commit();

			SimpleMailMessage mail = new SimpleMailMessage();
			mail.setFrom(sender);
			mail.setTo(to.toArray(new String[0]));
			mail.setSubject("Batch " + batchName + ", instance " + instanceId + ": " + status);
			// A missing batch name shows as "null", and a missing status text as empty. Example:
			// "${batch_name}: ${status}" with batch B and status F gives "B: F".
			mail.setText(text.replace("${batch_name}", String.valueOf(batchName)).replace("${instance_id}", Long.toString(instanceId))
					.replace("${status}", status).replace("${status_text}", statusText == null ? "" : statusText));
			mailSender.send(mail);
			Log.writeInfo(CLASS, "notifyBatch", "Instance " + instanceId + " " + status + " mailed to " + to);
		} catch (Exception e) {
			Log.writeInfo(CLASS, "notifyBatch", e);
		}
	}
}
