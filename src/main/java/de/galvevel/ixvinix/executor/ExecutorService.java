package de.galvevel.ixvinix.executor;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.db.DB;
import de.galvevel.ixvinix.entity.module.ModuleRequestPayload;
import de.galvevel.ixvinix.entity.run.RunResponsePayload;
import de.galvevel.ixvinix.entity.sheet.Sheet;
import de.galvevel.ixvinix.entity.sheet.SheetBuilder;
import de.galvevel.ixvinix.entity.sheet.SheetNode;
import de.galvevel.ixvinix.entity.trigger.TriggerStatement;
import de.galvevel.ixvinix.entity.variable.Variable;
import de.galvevel.ixvinix.exception.IxvinixException;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.modules.ixvinixDebugOutput;
import de.galvevel.ixvinix.modules.ixvinixStatistic;
import de.galvevel.ixvinix.scheduler.SchedulerService;
import de.galvevel.ixvinix.serverinterface.ChannelType;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;
import de.galvevel.ixvinix.service.requestid.RequestIdService;
import de.galvevel.ixvinix.utils.DbUtils;
import de.galvevel.ixvinix.variables.VariableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for executing a SQTS action.
 * 
 */

public class ExecutorService implements Runnable, ixvinixDebugOutput {

	/** class name for logging */
	private static final String CLASS = "EXECUTORSERVICE";

	/** the batch instance that started this executor service */
	private final long sqtsBatchInstanceID;

	/** the queue entry for which we are responsible */
	private final long sqtsQueueID;

	/** the action that we will be executing */
	private final long sqtsActionID;

	/** The date for which to run */
	private final Timestamp scheduleDT;

	/**
	 * list of all active executors.
	 * When an executor starts the current thread gets put here.
	 * When an executor is finished it is removed from here.
	 * the sqtsQueueID is the key for an executor.
	 */
	private static final Map<Long, Thread> activeExecutors = new ConcurrentHashMap<Long, Thread>();

	/**
	 * Constructor for a sqtsExecutorService
	 *
	 * @param sqtsBatchInstanceID
	 * @param sqtsQueueID
	 * @param sqtsActionID
	 * @param scheduleDT
	 */
	public ExecutorService(long sqtsBatchInstanceID, long sqtsQueueID, long sqtsActionID, Timestamp scheduleDT) {
		super();
		this.sqtsBatchInstanceID = sqtsBatchInstanceID;
		this.sqtsQueueID = sqtsQueueID;
		this.sqtsActionID = sqtsActionID;
		this.scheduleDT = scheduleDT;

		writeInfo("new ExecutorService", "sqtsQueueID = " + sqtsQueueID);
	}

	/**
	 * Returns a list of all active executors Threads
	 * @return
	 */
	public static Map<Long, Thread> getActiveExecutors() {
		return activeExecutors;
	}

	/**
	 * This will write a information to the log.
	 *
	 * @param where identifies the position where it is written from
	 * @param what the information
	 */
	public void writeInfo(String where, String what) {
		Log.writeInfo(CLASS, where, what);
	}

	/* (non-Javadoc)
	 * Sets the queue entry from status 'C' to active ('A'), executes the action
	 * and finally sets the queue entry to returning ('R') with the results.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		writeInfo("executionThread", "Starting " + sqtsQueueID);
		int requestId;
		ServerRequest request;
		String sqlStatement;
		// Try to set action_queue to active ---------------------------------
		try (DsProxyConnection dbThreadTransDb = DsProxyConnection.getPooledConnection(0L)) {

			// The entry is registered before any database work, so every exit path below must
			// remove it again; each catch block does so before returning.
			activeExecutors.put(sqtsQueueID, Thread.currentThread());

			requestId = RequestIdService.getNextRequestId("Run", sqtsQueueID, "Q");

			request = buildRequest(dbThreadTransDb, sqtsActionID, scheduleDT, requestId, sqtsQueueID);
			request.setRequestId(requestId);

			// The status = 'C' guard makes activation a compare-and-set: if the scheduler already
			// moved or replaced the entry, zero rows change and the action is not run.
			sqlStatement = "UPDATE sqts_action_queue SET status = 'A', start_dt = ? WHERE sqts_queue_id = ? AND status = 'C' AND is_current = 'Y'";
			try (PreparedStatement updateToActive = dbThreadTransDb.prepareStatement(sqlStatement)) {
				updateToActive.setTimestamp(1, DB.now());
				updateToActive.setLong(2, sqtsQueueID);

				// Zero updated rows means the entry was not in status 'C' or is no longer current;
				// throwing sends the entry to the scheduler's error path instead of starting the
				// subprocess.
				if (updateToActive.executeUpdate() == 0) {
					throw new IxvinixException("Tried to activate a task, which is not intended to run");
				}
			}
			// Committing before the subprocess starts makes status 'A' visible to the scheduler
			// while the possibly long-running action executes.
			dbThreadTransDb.commit();

		} catch (Throwable e) {
			// Log and handle any Exception
			String msg = "Exception during activating queue " + e.getClass().getName() + " " + e.getMessage();
			Log.writeInfo(CLASS, "run", e);
			// Setting the error status is left to the scheduler, which gets the queue id and a
			// message built from the exception class and text.
			SchedulerService.Wakeup("SetQueueToError", sqtsQueueID, msg);
			activeExecutors.remove(sqtsQueueID);
			return;
		}
		// End of try to set action_queue to active ---------------------------

		// Start of Executor call ---------------------------------------------
		ServerResponse response;
		try {

			// Start the subprocess to execute the request
			SQTSExecutor executor = new SQTSExecutor();
			// Failures before or inside the call end in the catch below; an error reported by the
			// module itself comes back inside the response instead.
			response = executor.execute(request);

		} catch (Throwable e) {
			// Log and handle any Exception
			String msg = "Exception during start of sub process " + e.getClass().getName() + " " + e.getMessage();
			Log.writeInfo(CLASS, "run", e);
			SchedulerService.Wakeup("SetQueueToError", sqtsQueueID, msg);
			activeExecutors.remove(sqtsQueueID);
			return;
		}
		// End of Executor call -----------------------------------------------

		// Start of setting queue to returning --------------------------------
		try (DsProxyConnection dbThreadTransDb = DsProxyConnection.getPooledConnection(0L)) {

			// Extract the payload
			RunResponsePayload answer = response.getPayload(RunResponsePayload.class);
			ServerResponse.Error error = response.getError();

			// Remove from active executors
			activeExecutors.remove(sqtsQueueID);

			// Update the queue entry
			sqlStatement = "UPDATE sqts_action_queue SET error_code = ?, error_source = ?, status_text = ?, status = 'R', rows_processed = ?";
			// Parameters 1 to 4 are fixed; statistic columns take positions from 5 upward, and the
			// queue id takes the position after the last one. With two statistics they take 5 and
			// 6, and the queue id takes 7.
			int sqtsQueueIDPosition = 5;
			List<Long> statValues = new ArrayList<>();
			// Without a payload, zero rows are recorded; a statistic named rows_processed
			// overrides the payload's own count.
			long numRows = answer == null ? 0 : answer.getRowsProcessed();
			if (answer != null) {
				List<ixvinixStatistic> statList = answer.getStatistics();
				if (statList != null) {
					for (ixvinixStatistic stat : statList) {
						// Only statistics whose name is a known column of sqts_action_queue are
						// appended, so the statistic name can be spliced into the SQL text as a
						// column name.
						if (!DB.getSqtsActionQueueColumns().containsKey(stat.getName().toLowerCase())) {
							continue;
						}
						if ("rows_processed".equals(stat.getName().toLowerCase())) {
							numRows = stat.getValue();
							continue;
						}
						// Statistics that carry a string value are skipped, since each appended
						// column is bound with setLong.
						if (stat.getValueString() == null) {
							statValues.add(stat.getValue());
							sqlStatement += ", " + stat.getName() + "=?";
						}
					}
				}
			}
			// The status = 'A' guard makes sure only an entry this executor activated is moved to
			// returning ('R').
			sqlStatement += " WHERE sqts_queue_id = ? AND status = 'A'";
			try (PreparedStatement updateToReturning = dbThreadTransDb.prepareStatement(sqlStatement)) {

				if (error != null) {
					updateToReturning.setLong(1, error.getErrorCode());
					updateToReturning.setString(2, error.getErrorSource());
					// The error text is cut to at most 4000 characters; for example, a 5000
					// character message keeps characters 0 to 3999.
					updateToReturning.setString(3, error.getErrorMessage().substring(0, Math.min(4000, error.getErrorMessage().length())));
				} else {
					// On success the error columns get code 0 and empty strings, not NULL.
					updateToReturning.setLong(1, 0);
					updateToReturning.setString(2, "");
					updateToReturning.setString(3, "");
				}
				updateToReturning.setLong(4, numRows);
				for (int i=0; i<statValues.size(); i++) {
					updateToReturning.setLong(sqtsQueueIDPosition++, statValues.get(i));
				}
				updateToReturning.setLong(sqtsQueueIDPosition, sqtsQueueID);

				if (updateToReturning.executeUpdate() == 0) {
					throw new IxvinixException("Tried to set a task to returning, which is not running");
				}
			}
			// The queue status is committed first, so a failure while writing statistics or logs
			// does not undo the move to 'R'.
			dbThreadTransDb.commit();

			// Write Statistics
			DbUtils.writeStatistics(dbThreadTransDb, requestId, answer);

			// If error - write stderr
			if (error != null && response.getDebugData() != null && !response.getDebugData().containsKey(ChannelType.stdError.name()) && error.getErrorMessage().length() > 500) {
				response.getDebugData().put(ChannelType.stdError.name(), error.getErrorMessage());
			}

			// Write logs
			DbUtils.writeLogStreams(dbThreadTransDb, requestId, response);

			dbThreadTransDb.commit();

			// The scheduler is woken without arguments after success, so it can pick up the
			// returned entry.
			SchedulerService.Wakeup();

		} catch (Throwable e) {
			// Log and handle any Exception
			String msg = "Exception during closing queue " + e.getClass().getName() + " " + e.getMessage();
			Log.writeInfo(CLASS, "run", e);
			SchedulerService.Wakeup("SetQueueToError", sqtsQueueID, msg);
			activeExecutors.remove(sqtsQueueID);
		}
		// End of setting queue to returning ----------------------------------

	}

	/**
	 * Build a request from the infos in the database
	 *
	 * @param dbConTransDb
	 * @param SQTSActionId
	 * @param refDate
	 * @param requestId
	 * @return
	 * @throws Exception
	 */
	protected ServerRequest buildRequest(Connection dbConTransDb, long SQTSActionId, Timestamp refDate, long requestId, Long sqtsQueueId) throws Exception {

		// Build sheet
		SheetBuilder sb = new SheetBuilder(dbConTransDb);
		// The sheet is built as of the schedule date, so the attributes and trigger overrides
		// valid at that time are used.
		Sheet sheet = sb.buildForAction(SQTSActionId, SheetBuilder.Format.FORMAT_EXECUTE, refDate);

		// Get the action node
		SheetNode node = sheet.getNodes().stream()
				.filter(SheetNode::isAction)
				.findFirst()
				.get();
		// The module name selects both the module-level config variables and the trigger
		// definitions.
		String module = node.getAttribute("module", String.class);

		// All variables that are needed
		VariableManager varMan = getVariables(dbConTransDb, sqtsBatchInstanceID, SQTSActionId, requestId, module);

		// Trigger statements - aka init sql
		List<TriggerStatement> trigger = getTriggerStatementList(dbConTransDb, SQTSActionId, module, refDate, node.getTrigger());

		// Build the request
		ServerRequest request = new ServerRequest(new ModuleRequestPayload(sheet));
		request.setVariableList(varMan.allVisibleVariables());
		request.setTriggerStatementList(trigger);
		DbUtils.setDebugLevel(dbConTransDb, request, SQTSActionId);

		return request;

	}

	/**
	 * Gather the variables needed for the request
	 *
	 * @param dbConTransDb
	 * @param sqtsBatchInstanceId
	 * @param SQTSActionId
	 * @param requestId
	 * @param module
	 * @return
	 * @throws SQLException
	 */
	public static VariableManager getVariables(Connection dbConTransDb, Long sqtsBatchInstanceId,
			long SQTSActionId, long requestId, String module) throws SQLException {

		// Variables are layered global, then module, then batch instance, each manager built on
		// the previous one; action_id and request_id are added last in the innermost layer.
		VariableManager globalVarMan = new VariableManager();
		DbUtils.readConfigVariables(dbConTransDb, globalVarMan, null);

		VariableManager moduleVarMan = new VariableManager(globalVarMan);
		DbUtils.readConfigVariables(dbConTransDb, moduleVarMan, module);

		VariableManager varMan = new VariableManager(moduleVarMan);
		varMan.readVariables(dbConTransDb, sqtsBatchInstanceId);

		varMan.addVariable(new Variable("action_id", "LONG", Long.toString(SQTSActionId)));
		varMan.addVariable(new Variable("request_id", "LONG", Long.toString(requestId)));
		return varMan;
	}

	/**
	 * Build the list of trigger statements
	 *
	 * @param dbConTransDb
	 * @param SQTSActionId
	 * @param module
	 * @param refDate
	 * @param actionTrigger
	 * @return
	 * @throws SQLException
	 */
	public static List<TriggerStatement> getTriggerStatementList(Connection dbConTransDb, long SQTSActionId,
			String module, Timestamp refDate, Map<String, String> actionTrigger) throws SQLException {

		List<TriggerStatement> ts = new ArrayList<>();
		// Statements of one statement set, valid at the reference date, run in ascending sorting
		// order; ignore_errors defaults to 'N' when NULL.
		String trgStmt =
				"SELECT method"
						+ "     , sorting"
						+ "     , statement"
						+ "     , COALESCE(ignore_errors, 'N') ignore_errors"
						+ "  FROM tv_ixvinix_statement_set"
						+ " WHERE statement_set_name = ?"
						+ "   AND sqdv_valid_from_dt <= ?"
						+ "   AND sqdv_valid_to_dt > ?"
						+ "   AND sqdv_delete_flag = 'N'"
						+ " ORDER BY sorting";
		// Triggers come from the action's sources and targets on database objects (object type 1),
		// valid at the reference date. A trigger at level 'Connection' matches both sources and
		// targets. A database-specific statement set takes precedence over one for the database
		// type. DISTINCT keeps one row per database, trigger and statement set.
		String sql =
				"SELECT DISTINCT"
						+ "       src_object.database_id"
						+ "     , params.trigger_name"
						+ "     , CASE WHEN database_trigger.database_id IS NOT NULL THEN database_trigger.statement_set_name"
						+ "         WHEN database_type_trigger.database_type_id IS NOT NULL THEN database_type_trigger.statement_set_name"
						+ "       END statement_set_name"
						+ "  FROM ("
						+ "         SELECT sqts_action_id"
						+ "               , sqts_object_id"
						+ "               , sqdv_valid_from_dt"
						+ "               , sqdv_valid_to_dt"
						+ "               , 'Source' trigger_level"
						+ "            FROM tv_sqts_action_source"
						+ "           WHERE sqdv_delete_flag = 'N'"
						+ "            UNION ALL"
						+ "           SELECT sqts_action_id"
						+ "                , sqts_object_id"
						+ "                , sqdv_valid_from_dt"
						+ "                , sqdv_valid_to_dt"
						+ "                , 'Target' trigger_level"
						+ "             FROM tv_sqts_action_target"
						+ "            WHERE sqdv_delete_flag = 'N'"
						+ "        ) con"
						+ "    INNER JOIN ("
						+ "          SELECT base.action_id"
						+ "               , module_trigger.trigger_name"
						+ "               , module_trigger.trigger_level"
						+ "               , base.ref_date"
						+ "            FROM (SELECT CAST(? AS NUMBER) action_id"
						+ "                       , CAST(? AS TIMESTAMP) ref_date"
						+ "                       , CAST(? AS VARCHAR(200)) module"
						+ "                    FROM dual"
						+ "                 ) base"
						+ "           INNER JOIN tv_ixvinix_module_trigger module_trigger"
						+ "              ON module_trigger.module = base.module"
						+ "             AND module_trigger.sqdv_delete_flag = 'N'"
						+ "             AND module_trigger.sqdv_valid_from_dt <= base.ref_date"
						+ "             AND module_trigger.sqdv_valid_to_dt > base.ref_date"
						+ "        ) params"
						+ "     ON con.sqts_action_id = params.action_id"
						+ "    AND con.sqdv_valid_from_dt <= params.ref_date"
						+ "    AND con.sqdv_valid_to_dt > params.ref_date"
						+ "    AND (con.trigger_level = params.trigger_level OR params.trigger_level = 'Connection')"
						+ "  INNER JOIN tv_sqts_object src_object"
						+ "     ON con.sqts_object_id = src_object.sqts_object_id"
						+ "    AND src_object.sqts_object_type_id = 1"
						+ "    AND src_object.sqdv_valid_from_dt <= params.ref_date"
						+ "    AND src_object.sqdv_valid_to_dt > params.ref_date"
						+ "    AND src_object.sqdv_delete_flag = 'N'"
						+ "   LEFT OUTER JOIN tv_sqts_database database"
						+ "     ON src_object.database_id = database.database_id"
						+ "    AND database.sqdv_delete_flag = 'N'"
						+ "    AND database.sqdv_valid_from_dt <= params.ref_date"
						+ "    AND database.sqdv_valid_to_dt > params.ref_date"
						+ "   LEFT OUTER JOIN tv_ixvinix_database_type_trigger database_type_trigger"
						+ "     ON database_type_trigger.database_type_id = database.database_type_id"
						+ "    AND params.trigger_name = database_type_trigger.trigger_name"
						+ "    AND database_type_trigger.sqdv_delete_flag = 'N'"
						+ "    AND database_type_trigger.sqdv_valid_from_dt <= params.ref_date"
						+ "    AND database_type_trigger.sqdv_valid_to_dt > params.ref_date"
						+ "   LEFT OUTER JOIN tv_ixvinix_database_trigger database_trigger"
						+ "     ON database_trigger.database_id = src_object.database_id"
						+ "    AND params.trigger_name = database_trigger.trigger_name"
						+ "    AND database_trigger.sqdv_delete_flag = 'N'"
						+ "    AND database_trigger.sqdv_valid_from_dt <= params.ref_date"
						+ "    AND database_trigger.sqdv_valid_to_dt > params.ref_date"
						+ " ORDER BY params.trigger_name, src_object.database_id";

		try (PreparedStatement getTrigger = dbConTransDb.prepareStatement(sql);
				 PreparedStatement getStatement = dbConTransDb.prepareStatement(trgStmt)) {

			// params: action_id, ref_date, module
			getTrigger.setLong(1, SQTSActionId);
			getTrigger.setTimestamp(2, refDate);
			getTrigger.setString(3, module);
			// for getStatement we only need ref_date 2 times
			getStatement.setTimestamp(2, refDate);
			getStatement.setTimestamp(3, refDate);

			try (ResultSet rsGetTrigger = getTrigger.executeQuery()) {
				while (rsGetTrigger.next()) {

					String triggerName = rsGetTrigger.getString("trigger_name");
					// getLong returns 0 for a NULL database_id, so the id is never null here.
					Long databaseId = rsGetTrigger.getLong("database_id");
					String statementSetName = rsGetTrigger.getString("statement_set_name");

					// A trigger override on the action node replaces the statement set found in
					// the repository, even with an empty value, which then disables that trigger.
					if (actionTrigger != null && actionTrigger.containsKey(triggerName)) {
						statementSetName = actionTrigger.get(triggerName);
					}

					if (statementSetName == null || statementSetName.isEmpty()) {
						continue;
					}

					// (statement_set_name, ref_date, ref_date)
					getStatement.setString(1, statementSetName);

					try (ResultSet rsGetStatement = getStatement.executeQuery()) {
						while (rsGetStatement.next()) {
							int sorting = rsGetStatement.getInt("sorting");
							String statement = rsGetStatement.getString("statement");
							String method = rsGetStatement.getString("method");
							// COALESCE in the query makes ignore_errors non-null; an empty string
							// stored there would still fail charAt(0).
							char ignoreErrors = rsGetStatement.getString("ignore_errors").charAt(0);

							if (statement != null) {
								// Build the TriggerStatement and collect it
								ts.add(new TriggerStatement(SQTSActionId, triggerName, databaseId, sorting, statement, method, ignoreErrors));
							}
						}
					}
				}
			}
		}

		return ts;
	}

}
