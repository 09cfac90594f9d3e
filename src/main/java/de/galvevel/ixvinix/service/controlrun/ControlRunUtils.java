package de.galvevel.ixvinix.service.controlrun;

import de.galvevel.ixvinix.exception.IxvinixException;
import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.utils.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * These helpers run their statements on the caller's connection and never commit. A true result
 * tells the caller there is work to commit.
 */
public class ControlRunUtils {

	/**
	 * Die Klassenbezeichnung für StdOut Logging
	 */
	private final static String CLASS = "CONTROLRUNSUTILS";

	/**
	 * Certain states allow the ability to starting an action over again, resetting it to status ready (W).
	 * The state must be in Error (E) or Hold (H) for "rerun"
	 * The state can also be skipped, resetting it to finished (F).
	 * The state must be in Error (E), Hold (H), Dependency Wait (D) or Wait (W) for  "skip"
	 * Such actions must be reflected in the Database.
	 * 
	 * @param sqtsQueueId - sqts-Queue ID
	 * @param rerunMode - Old Queue status and new execution mode
	 * @throws SQLException 
	 * @throws Exception 
	 */
	public static boolean rerunTask(Connection dbTransDb, long sqtsQueueId, String rerunMode, String user)
			throws Exception {
		// rerunMode "K" means skip; any other value (restartTask passes "A") means rerun. The row
		// is never changed in place: it is copied under a new queue id, the old row is marked not
		// current, and dependencies are moved to the new id.
		boolean result = false;
		String sqlStatement;
		long sqtsBatchInstanceID;
		String actionStatus;
		
		// Read some info about the targeted queue entry
		sqlStatement = "SELECT sqts_batch_instance_id, status, is_current FROM sqts_action_queue WHERE sqts_queue_id = ?";
		try (PreparedStatement psGetQueueDetails = dbTransDb.prepareStatement(sqlStatement)) {
			psGetQueueDetails.setLong(1, sqtsQueueId);
			try(ResultSet rsGetQueueDetails = psGetQueueDetails.executeQuery()) {
				if (rsGetQueueDetails.next()) {
					sqtsBatchInstanceID = rsGetQueueDetails.getLong("sqts_batch_instance_id");
					actionStatus = rsGetQueueDetails.getString("status");
					/*
					 * only rerun actual entries (status is current)
					 */
					String isCurrent = rsGetQueueDetails.getString("is_current");
					// Only the current row of a queue entry may be acted on; rows with is_current
					// other than 'Y' are history.
					if (!"Y".equals(isCurrent)) {
						throw new IxvinixException("SQTS_QUEUE_ID "+ sqtsQueueId + " is not an actual entry");
					}
					/*
					 * only rerun when status is error(E) and halted(H)
					 * or skip when status == error or halted or waiting or on dependency.
					 */
					if (!"E".equals(actionStatus) && !"H".equals(actionStatus)) {
						// E and H are accepted for both modes, while D and W are accepted only for
						// skip. For example, mode "A" on status "W" throws "cannot rerun".
						if ("K".equals(rerunMode) &&
						        ("D".equals(actionStatus) || "W".equals(actionStatus))) {
						  //all fine
						}
						else {
						  //throw appropriate exception
						  if ("K".equals(rerunMode)) {
							throw new IxvinixException("SQTS_QUEUE_ID "+ sqtsQueueId
									+ " cannot be skipped, because state is not Error, Halted, Dependency Wait or Wait");
						  }
						  else {
						    throw new IxvinixException("SQTS_QUEUE_ID "+ sqtsQueueId
								+ " cannot rerun, because state is not Error or Halted");
						  } //if (skip else)
						} //if (skip condition not met)
					} //if status noch error noch halted
				} //if next
				else {
					throw new IxvinixException("SQTS_QUEUE_ID " + sqtsQueueId + " not found in transformation database");
				} //else next
			} //rsGetQueueDetails
		} // Statement Get details
		/*
		 * insert new queue entry, set old entry to not current
		 * Get new queueId
		 */
		long newQueueId = DbUtils.getNextRun(dbTransDb);
		// Insert new entry (is_current = 'Y', start_mode = A)
		sqlStatement = "INSERT INTO sqts_action_queue (\n" 
				+ "	   sqts_queue_id\n"
				+ "	 , sqts_batch_instance_id\n"
				+ "	 , sqts_action_id\n"
				+ "	 , action_name\n"
				+ "	 , status\n"
				+ "	 , execution_mode\n"
				+ "	 , priority\n"
				+ "	 , start_mode\n"
				+ "	 , insert_dt\n"
				+ "	 , is_current\n"
				+ "	 , start_dt\n"
				+ "	 , end_dt\n"				
				+ "	 , insert_user\n"
				+ "	 , max_temp_space_bytes\n"
				+ "	 , previous_temp_space_bytes\n"
				+ "	 , previous_duration\n"
				+ "	 )\n"
				+ "SELECT ? sqts_queue_id\n"
				+ "	 , sqts_batch_instance_id\n"
				+ "	 , sqts_action_id\n"
				+ "	 , action_name\n"
				+ "	 , CASE WHEN ? = 'K' THEN 'F' ELSE 'W' END status\n"
				+ "	 , CASE WHEN ? = 'K' THEN 'K' ELSE execution_mode END execution_mode\n"
				+ "	 , priority\n"
				+ "	 , start_mode\n"
				+ "	 , CAST(CURRENT_TIMESTAMP AS TIMESTAMP) insert_dt\n"
				+ "	 , 'Y' is_current\n"
				+ "	 , CASE WHEN ? = 'K' THEN CAST(CURRENT_TIMESTAMP AS TIMESTAMP) END start_dt\n"
				+ "	 , CASE WHEN ? = 'K' THEN CAST(CURRENT_TIMESTAMP AS TIMESTAMP) END end_dt\n"
				+ "	 , ? insert_user\n"
				+ "	 , 0\n"
				+ "	 , previous_temp_space_bytes\n"
				+ "	 , previous_duration\n"
				+ "  FROM sqts_action_queue\n"
				+ " WHERE sqts_queue_id = ?";
		// Parameter order must follow the placeholders: 1 is the new id, 2 to 5 are rerunMode for
		// the four CASE expressions, 6 is the user, and 7 is the source id. For "K" the copy gets
		// status F, execution_mode K and start/end set to now. Otherwise it gets status W, the
		// copied execution_mode and null times. max_temp_space_bytes starts again at 0.
		try (PreparedStatement psInsertNewQueue = dbTransDb.prepareStatement(sqlStatement)) {
			psInsertNewQueue.setLong(1, newQueueId);
			psInsertNewQueue.setString(2, rerunMode);
			psInsertNewQueue.setString(3, rerunMode);
			psInsertNewQueue.setString(4, rerunMode);
			psInsertNewQueue.setString(5, rerunMode);
			psInsertNewQueue.setString(6, user);
			psInsertNewQueue.setLong(7, sqtsQueueId);
			int nrOfRowsInserted = psInsertNewQueue.executeUpdate();
			// Any count other than one means no old-row, batch or dependency update is made, and
			// false is returned.
			if (nrOfRowsInserted == 1) {
				result = true;
				// Update old entry (is_current = 'N')
				sqlStatement = "UPDATE sqts_action_queue SET is_current = 'N' WHERE sqts_queue_id = ?";
				// The old row is retired only after its copy exists, so the entry always keeps a
				// current row within the transaction.
				try (PreparedStatement psUpdateOldQueue = dbTransDb.prepareStatement(sqlStatement)) {
					psUpdateOldQueue.setLong(1, sqtsQueueId);
					psUpdateOldQueue.executeUpdate();
				}
				// Update BatchInstance UNLESS we are skipping and status was not H/E
				if ("E".equals(actionStatus) || "H".equals(actionStatus)) {
					// The batch returns to A only while its status equals the task's old status. A
					// task in E revives a batch in E, but not a batch in H. Skipping a D or W task
					// never touches the batch.
					sqlStatement = "UPDATE sqts_batch_instance SET status='A', error_code=0, status_text=NULL, end_dt=NULL WHERE status = ? AND sqts_batch_instance_id = ?";
					try (PreparedStatement psUpdateBatchInst = dbTransDb.prepareStatement(sqlStatement)) {
						psUpdateBatchInst.setString(1, actionStatus);
						psUpdateBatchInst.setLong(2, sqtsBatchInstanceID);
						psUpdateBatchInst.executeUpdate();
					}
				}
				/*
				 * alle betroffenen Dependencys auf neuen Eintrag setzen
				 */
				String sql1 = "UPDATE sqts_batch_instance_dependency SET dependent_sqts_queue_id = ? WHERE dependent_sqts_queue_id = ?";
				String sql2 = "UPDATE sqts_batch_instance_dependency SET depends_on_sqts_queue_id = ? WHERE depends_on_sqts_queue_id = ?";
				// Both directions of each dependency edge are moved, so the graph refers only to
				// the new current entry.
				updateDep(dbTransDb,sql1, sqtsQueueId, newQueueId);
				updateDep(dbTransDb,sql2, sqtsQueueId, newQueueId);
			} // (if 1 rowUpdated)
		} // (Insert new entry)
		return result;
	}

	/**
	 * The SQL must have the new id as placeholder 1 and the old id as placeholder 2.
	 */
	private static void updateDep(Connection connection, String sql, long sqtsQueueId, long newQueueId) throws SQLException {

		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setLong(1, newQueueId);
			ps.setLong(2, sqtsQueueId);
			ps.executeUpdate();
		}
	}
	
	/**
	 * Problemlösung via Skip
	 * 
	 * @param sqtsQueueId
	 * @throws Exception
	 */
	public static boolean skipTask(Connection dbTransDb, long sqtsQueueId, String user) throws Exception {
		return rerunTask(dbTransDb,sqtsQueueId, "K",user);
	}

	/**
	 * Problemlösung via Restart
	 * 
	 * @param sqtsQueueId
	 * @throws Exception
	 */
	public static boolean restartTask(Connection dbTransDb, long sqtsQueueId, String user) throws Exception {
		return rerunTask(dbTransDb,sqtsQueueId, "A",user);
	}
	
	
	
	/**
	 * Problemlösung via Kill
	 * 
	 * @param sqtsQueueId
	 * @throws Exception
	 */
	public static boolean killTask(Connection dbTransDb, long sqtsQueueId, String user,
			Map<Long, Thread> activeThreads) throws Exception {
		boolean result = false;
		String sqlStatement;
		// Statement to read information about the task
		sqlStatement = "SELECT COUNT(*) cnt FROM sqts_action_queue WHERE sqts_queue_id = ? AND status = 'A' AND is_current = 'Y'";
		try (PreparedStatement psGetQueueDetails = dbTransDb.prepareStatement(sqlStatement)) {
			psGetQueueDetails.setLong(1, sqtsQueueId);
			try(ResultSet rsGetQueueDetails = psGetQueueDetails.executeQuery()) {
				if (rsGetQueueDetails .next()) {
					// COUNT(*) always yields one row. The count is 1 only for an entry that is
					// both running ('A') and current.
					if (rsGetQueueDetails.getLong("cnt") != 1) {
						throw new IxvinixException("SQTS_QUEUE_ID "+ sqtsQueueId + " cannot be killed because it is not running and actual");
					} 
				} // (next)
				else {
					throw new IxvinixException("SQTS_QUEUE_ID " + sqtsQueueId + " unexpected error during read from database");
				}		
			}
		} // Get details

		// The thread is only interrupted and no row is written here, so stopping depends on the
		// task reacting to the interrupt. A missing thread returns false, so the caller neither
		// commits nor wakes the scheduler.
		Thread thread = activeThreads.get(sqtsQueueId);
		if (thread != null) {
			Log.writeInfo(CLASS,"killTask","Killing "+sqtsQueueId);
			thread.interrupt();
			result = true;
		}
		else {
			Log.writeInfo(CLASS,"killTask","Could not kill "+sqtsQueueId);
		}
		return result;
	}

	/**
	 * Suspend: Not allow action queue executions
	 * 
	 * @param sqtsBatchInstanceId
	 * @throws Exception
	 */
	public static boolean suspendBatch(Connection dbTransDb, long sqtsBatchInstanceId, String user) throws Exception {
		String sqlStatement;
		// Statement to get Status of the batchInstance
		sqlStatement = "SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = ?";
		try (PreparedStatement psGetBatchStatus = dbTransDb.prepareStatement(sqlStatement)) {
			psGetBatchStatus.setLong(1, sqtsBatchInstanceId);
			try (ResultSet rsGetBatchStatus = psGetBatchStatus.executeQuery()) {
				if(rsGetBatchStatus.next()) {
					String batchStatus = rsGetBatchStatus.getString("status");
					// Only an Active batch can be suspended. It moves to I, which resumeBatch
					// accepts.
					if ( !"A".equals(batchStatus) ) {
						throw new IxvinixException("SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " cannot be suspended because the instance is not in the state Active");
					}
				} 
				else {
					throw new IxvinixException("SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " not found in transformation database");
				}
			}
		}
		// And finally update the sqts Batch instance status
		sqlStatement = "UPDATE sqts_batch_instance SET status = 'I' WHERE sqts_batch_instance_id = ?";
		try (PreparedStatement psUpdateBatchInst = dbTransDb.prepareStatement(sqlStatement)) {
			psUpdateBatchInst.setLong(1, sqtsBatchInstanceId);
			psUpdateBatchInst.executeUpdate();
		}
		return true;
	}

	/**
	 * Abort: Rerun is not allowed afterwards. All open action queue entries get finished.
	 * 
	 * @param sqtsBatchInstanceId
	 * @throws Exception
	 */
	public static boolean abortBatch(Connection dbTransDb, long sqtsBatchInstanceId, String user) throws Exception {
		String sqlStatement;
		// Statement to get Status of the batchInstance
		sqlStatement = "SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = ?";
		try (PreparedStatement psGetBatchStatus = dbTransDb.prepareStatement(sqlStatement)) {
			psGetBatchStatus.setLong(1, sqtsBatchInstanceId);
			try (ResultSet rsGetBatchStatus = psGetBatchStatus.executeQuery()) {
				if(rsGetBatchStatus.next()) {
					String batchStatus = rsGetBatchStatus.getString("status");
					// Abort is allowed only from E or H. Afterwards the batch is F, and
					// resumeBatch does not accept F.
					if (!"E".equals(batchStatus) && !"H".equals(batchStatus)) {
						throw new IxvinixException("SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " cannot be aborted because the instance is not in the state Error or Hold");
					}
				} 
				else {
					throw new IxvinixException("SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " not found in transformation database");
				}
			}
		} // Statement to get Status of the batchInstance
		// And finally update the sqts Batch instance status
		sqlStatement = "UPDATE sqts_batch_instance SET status='F', error_code=0, status_text=NULL, start_dt=COALESCE(start_dt, CAST(CURRENT_TIMESTAMP AS TIMESTAMP)), end_dt=CAST(CURRENT_TIMESTAMP AS TIMESTAMP) WHERE sqts_batch_instance_id = ?";
		// COALESCE keeps an existing start_dt and fills it only when it is null.
		try (PreparedStatement psUpdateBatchInst = dbTransDb.prepareStatement(sqlStatement)) {
			psUpdateBatchInst.setLong(1, sqtsBatchInstanceId);
			psUpdateBatchInst.executeUpdate();
		}
		// Every current queue row of the batch that is not yet F is closed as F with
		// execution_mode K and records the user. Rows already F keep their times.
		sqlStatement = "UPDATE sqts_action_queue SET status='F', execution_mode='K', start_dt=COALESCE(start_dt, CAST(CURRENT_TIMESTAMP AS TIMESTAMP)), end_dt=COALESCE(end_dt, CAST(CURRENT_TIMESTAMP AS TIMESTAMP)), insert_user=? WHERE status NOT IN ('F') AND is_current = 'Y' AND sqts_batch_instance_id = ?";
		try (PreparedStatement psUpdateQueue = dbTransDb.prepareStatement(sqlStatement)) {
			psUpdateQueue.setString(1,user);
			psUpdateQueue.setLong(2, sqtsBatchInstanceId);
			psUpdateQueue.executeUpdate();
		}
		return true;
	}
	
	/**
	 * Resume: Like restart but all open action queues
	 * 
	 * @param sqtsBatchInstanceId
	 * @throws Exception
	 */
	public static boolean resumeBatch(Connection dbTransDb, long sqtsBatchInstanceId, String user) throws Exception {
		String sqlStatement;
		// Statement to get Status of the batchInstance
		sqlStatement = "SELECT status FROM sqts_batch_instance WHERE sqts_batch_instance_id = ?";
		try (PreparedStatement psGetBatchStatus = dbTransDb.prepareStatement(sqlStatement)) {
			psGetBatchStatus.setLong(1, sqtsBatchInstanceId);
			try (ResultSet rsGetBatchStatus = psGetBatchStatus.executeQuery()) {
				if(rsGetBatchStatus.next()) {
					String batchStatus = rsGetBatchStatus.getString("status");
					if (!"E".equals(batchStatus) && !"H".equals(batchStatus) && !"I".equals(batchStatus)) {
						throw new IxvinixException("SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " cannot be resumed because the instance is not in the state Error or Hold");
					}
				} 
				else {
					throw new IxvinixException(
							"SQTS_BATCH_INSTANCE_ID "+ sqtsBatchInstanceId + " not found in transformation database");
				}
			}
		} // Statement to get Status of the batchInstance
		// And finally update the sqts Batch instance status
		sqlStatement = "UPDATE sqts_batch_instance SET status='A', error_code=0, status_text=NULL, end_dt=NULL WHERE sqts_batch_instance_id = ?";
		// The batch is set to A before the tasks are rerun, so the conditional batch update inside
		// rerunTask, which matches status = E or H, finds nothing to change.
		try (PreparedStatement psUpdateBatchInst = dbTransDb.prepareStatement(sqlStatement)) {
			psUpdateBatchInst.setLong(1, sqtsBatchInstanceId);
			psUpdateBatchInst.executeUpdate();
		}
		// Read all affected queue entries
		sqlStatement = "SELECT sqts_queue_id FROM sqts_action_queue WHERE status IN ('H', 'E') AND is_current = 'Y' AND sqts_batch_instance_id = ?";
		// Only current E and H entries are rerun. A suspended batch with none of them just returns
		// to A.
		try (PreparedStatement psGetQueueEntries = dbTransDb.prepareStatement(sqlStatement)) {
			psGetQueueEntries.setLong(1, sqtsBatchInstanceId);
			try (ResultSet rsGetQueueEntries = psGetQueueEntries.executeQuery()) {
				while (rsGetQueueEntries.next()) {
					long sqtsQueueId = rsGetQueueEntries.getLong("sqts_queue_id");
					// Each entry is copied under a new id with its dependencies moved. The boolean
					// result is not used.
					ControlRunUtils.rerunTask(dbTransDb,sqtsQueueId,"A",user);
				} // rsGetQueueEntries
			} // psGetQueueEntries
		}
		// Always true, so the caller commits even when no queue entry was rerun.
		return true;
	}

}
