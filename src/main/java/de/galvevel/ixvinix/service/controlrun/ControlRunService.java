/*
 * Applies an operator's control command to a task or batch instance and answers with an empty
 * response. controlRun reads the command, ID and user from the request payload. It sends them to
 * the matching ControlRunUtils method on one pooled connection. It commits and wakes the scheduler
 * only when that method returns true, so on false or on an exception nothing is committed here.
 */
package de.galvevel.ixvinix.service.controlrun;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.entity.controlrun.ControlRunRequestPayload;
import de.galvevel.ixvinix.exception.IxvinixException;
import de.galvevel.ixvinix.executor.ExecutorService;
import de.galvevel.ixvinix.scheduler.SchedulerService;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.sql.SQLException;

public class ControlRunService extends ControlRunUtils {

	public static ServerResponse controlRun(ServerRequest serverRequest)
			throws SQLException, Exception {
		Integer requestId = serverRequest.getRequestId();

		/*
		 * Database Connection holen
		 */
		try (DsProxyConnection dbTransDb = DsProxyConnection.getPooledConnection(0)) {
			// Stays false when a recognised command does nothing, for example when killTask finds
			// no active thread, so no commit or wakeup follows.
			boolean isExecuted = false;
			/*
			 * Kommando und Parameter holen
			 */
			ControlRunRequestPayload payload = serverRequest.getPayload(ControlRunRequestPayload.class);

			// Trimming and lowercasing make " SkipTask" match "skiptask".
			String controlCommand = payload.getControlCommand().trim()
					.toLowerCase();
			// The ID is a queue ID for the task commands and a batch instance ID for the batch
			// commands.
			Long id = payload.getId();
			String user = payload.getUser();
			/*
			 * Kommando behandeln
			 */
			switch (controlCommand) {
			case "killtask":
				isExecuted = ControlRunUtils.killTask(dbTransDb, id, user, ExecutorService.getActiveExecutors());
				break;
			case "restarttask":
				isExecuted = ControlRunUtils.restartTask(dbTransDb, id, user);
				break;
			case "skiptask":
				isExecuted = ControlRunUtils.skipTask(dbTransDb, id, user);
				break;
			case "suspendbatch":
				isExecuted = ControlRunUtils.suspendBatch(dbTransDb, id, user);
				break;
			case "abortbatch":
				isExecuted = ControlRunUtils.abortBatch(dbTransDb, id, user);
				break;
			case "resumebatch":
				isExecuted = ControlRunUtils.resumeBatch(dbTransDb, id, user);
				break;
			default:
				// An unknown command throws before any commit, so the request fails instead of
				// getting the empty response.
				throw new IxvinixException(
						"controlRun: Unimplemented Command '"
								+ controlCommand + "'");
			}
			/*
			 * nur wenn ein Command erkannt wurde
			 */
			if (isExecuted) {
				/*
				 * Transaktion abschliessen
				 */
				dbTransDb.commit();
				/*
				 * Task Scheduler wecken
				 */
				SchedulerService.Wakeup();
			}
		} // End Try

		/*
		 * Erfolg melden, das Kommando kommt über das Monitor-Device und wird
		 * nicht als Synchroner Aufruf behandelt.
		 */
		return ServerResponse.emptyResponse(requestId);
	} /* controlRun */

}
