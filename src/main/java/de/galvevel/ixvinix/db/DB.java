/*
 * Wraps one JDBC connection and a fixed set of public prepared statements. Their SQL text is not
 * in the code but is loaded at runtime from a database table through StatementManager. A caller
 * builds DB with an open connection and must call prepareCursors before using any statement field,
 * because every field stays null until then. prepareCursors also reads the column names and type
 * names of sqts_action_queue into a static map that all DB instances share.
 */
package de.galvevel.ixvinix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DB {

	/**
	 * The one connection used both to load the SQL texts and to prepare every statement, so all
	 * statements belong to this connection.
	 */
	private Connection dbConTransDb;

	/**
	 * Static, so one map of lower-case column name to database type name is shared by every DB
	 * instance; the last prepareCursors call or setter wins.
	 */
	private static Map<String, String> sqtsActionQueueColumns = new HashMap<>();

	public DB(Connection dbConTransDb) {
		this.dbConTransDb = dbConTransDb;
	}

	/**
	 * Each field is prepared from the SQL stored under the key spelled exactly like the field
	 * name, so renaming a field or a stored key breaks that link.
	 */
	public PreparedStatement scheduleUpdate1,
	// checkAndScheduleBatches
	checkAndScheduleBatchesSelect2, checkAndScheduleBatchesSelect3,
	// finalizeActions
	finalizeActionsSelect1, finalizeActionsUpdate1,
	// startWaitingWorkflows
	startWaitingWorkflowsSelect1, startWaitingWorkflowsSelect2,
	// addWaitingTasks
	addWaitingTasksSelect1, addWaitingTasksUpdate1,
	// afterQueueChange
	afterQueueChangeSelect1, afterQueueChangeUpdate1, afterQueueChangeUpdate2, afterQueueChangeUpdate3,
	// spawnTasks
	spawnTasksSelect1, spawnTasksSelect2, spawnTasksSelect3, spawnTasksSelect4,
	// createASession
	createASessionUpdate1, createASessionUpdate2,
	// notifyBatch
	notifyBatchSelectBatchId, notifyBatchSelectMailingList, notifyBatchSelectBatchName, notifyBatchSelectSender,
			notifyBatchSelectInstance, notifyBatchGetMessageText, restartBatchCheckRerun;

	/**
	 * Loads all stored SQL, prepares each statement field from it, then caches the action queue
	 * column metadata; any exception from loading or preparing goes to the caller.
	 */
	public void prepareCursors() throws Exception {
		Map<String, String> statements = new HashMap<>();
		
		StatementManager sm = new StatementManager(statements);

		// loadFromDB fills and returns the same map handed to the constructor, and its keys come
		// from the rows that the manager's load query selects.
		statements = sm.loadFromDB(dbConTransDb);

		scheduleUpdate1 = dbConTransDb.prepareStatement(statements.get("scheduleUpdate1"));

		// checkAndScheduleBatches
		checkAndScheduleBatchesSelect2 = dbConTransDb.prepareStatement(statements.get("checkAndScheduleBatchesSelect2"));
		checkAndScheduleBatchesSelect3 = dbConTransDb.prepareStatement(statements.get("checkAndScheduleBatchesSelect3"));

		// finalizeActions
		finalizeActionsSelect1 = dbConTransDb.prepareStatement(statements.get("finalizeActionsSelect1"));
		finalizeActionsUpdate1 = dbConTransDb.prepareStatement(statements.get("finalizeActionsUpdate1"));

		// startWaitingWorkflows
		startWaitingWorkflowsSelect1 = dbConTransDb.prepareStatement(statements.get("startWaitingWorkflowsSelect1"));
		startWaitingWorkflowsSelect2 = dbConTransDb.prepareStatement(statements.get("startWaitingWorkflowsSelect2"));

		// addWaitingTasks
		addWaitingTasksSelect1 = dbConTransDb.prepareStatement(statements.get("addWaitingTasksSelect1"));
		addWaitingTasksUpdate1 = dbConTransDb.prepareStatement(statements.get("addWaitingTasksUpdate1"));

		// afterQueueChange
		afterQueueChangeSelect1 = dbConTransDb.prepareStatement(statements.get("afterQueueChangeSelect1"));
		afterQueueChangeUpdate1 = dbConTransDb.prepareStatement(statements.get("afterQueueChangeUpdate1"));
		afterQueueChangeUpdate2 = dbConTransDb.prepareStatement(statements.get("afterQueueChangeUpdate2"));
		afterQueueChangeUpdate3 = dbConTransDb.prepareStatement(statements.get("afterQueueChangeUpdate3"));

		// spawnTasks
		spawnTasksSelect1 = dbConTransDb.prepareStatement(statements.get("spawnTasksSelect1"));
		spawnTasksSelect2 = dbConTransDb.prepareStatement(statements.get("spawnTasksSelect2"));
		spawnTasksSelect3 = dbConTransDb.prepareStatement(statements.get("spawnTasksSelect3"));
		spawnTasksSelect4 = dbConTransDb.prepareStatement(statements.get("spawnTasksSelect4"));

		// createASession
		createASessionUpdate1 = dbConTransDb.prepareStatement(statements.get("createASessionUpdate1"));
		createASessionUpdate2 = dbConTransDb.prepareStatement(statements.get("createASessionUpdate2"));

		// notifyBatch
		notifyBatchSelectBatchId = dbConTransDb.prepareStatement(statements.get("notifyBatchSelectBatchId"));
		notifyBatchSelectMailingList = dbConTransDb.prepareStatement(statements.get("notifyBatchSelectMailingList"));
		notifyBatchSelectBatchName = dbConTransDb.prepareStatement(statements.get("notifyBatchSelectBatchName"));
		notifyBatchSelectSender = dbConTransDb.prepareStatement(statements.get("notifyBatchSelectSender"));
		notifyBatchSelectInstance = dbConTransDb.prepareStatement(statements.get("notifyBatchSelectInstance"));
		notifyBatchGetMessageText = dbConTransDb.prepareStatement(statements.get("notifyBatchGetMessageText"));
		restartBatchCheckRerun = dbConTransDb.prepareStatement(statements.get("restartBatchCheckRerun"));

		// The condition 1=0 matches no rows, so the statement supplies column metadata without
		// reading any queue data.
		String sqlStatement = "SELECT * FROM sqts_action_queue WHERE 1=0";
		try (PreparedStatement getColumnStatement = dbConTransDb.prepareStatement(sqlStatement)) {
			ResultSetMetaData getColumnMetaData = getColumnStatement.getMetaData();
			int numberOfColumns = getColumnMetaData.getColumnCount();
			for (int i = 1; i <= numberOfColumns; i++) {
				// Because names are lower-cased, lookups in the shared map must use lower-case
				// keys; a column reported as ACTION_ID is stored under action_id.
				String columnName = getColumnMetaData.getColumnName(i).toLowerCase();
				String columnType = getColumnMetaData.getColumnTypeName(i);
				// Entries are put without clearing the map first, so a column dropped from the
				// table between two calls stays in the map.
				sqtsActionQueueColumns.put(columnName, columnType);
			}
		}
	}

	/**
	 * Return current timestamp
	 *
	 * @return Current time as timestamp
	 */
	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Returns the shared map itself, so a change made by one caller is seen by every other user.
	 */
	public static Map<String, String> getSqtsActionQueueColumns() {
		return sqtsActionQueueColumns;
	}

	/**
	 * Replaces the shared map for all instances; a later prepareCursors adds its columns to the
	 * map set here.
	 */
	public static void setSqtsActionQueueColumns(Map<String, String> sqtsActionQueueColumns) {
		DB.sqtsActionQueueColumns = sqtsActionQueueColumns;
	}

	public Connection getConnection() {
		return this.dbConTransDb;
	}
}
