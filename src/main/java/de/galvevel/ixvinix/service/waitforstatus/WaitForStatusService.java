/*
 * Blocks until a queue entry ('Q') or batch instance ('I') reaches one of the requested status
 * codes, or until a timeout passes. The database is polled once per second. SQL_VAR supplies the
 * table and id column for each entity type. The response always carries the request id. It has no
 * error on success, and an IxvinixError on an unsupported type, a zero id or a timeout.
 */
package de.galvevel.ixvinix.service.waitforstatus;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.ixvinix.dsproxy.DsProxyPreparedStatement;
import de.ixvinix.dsproxy.DsProxyResultSet;
import de.ixvinix.errorhandling.IxvinixError;
import de.ixvinix.errorhandling.IxvinixErrorID;
import de.galvevel.ixvinix.entity.waitforstatus.WaitForStatusRequestPayload;
import de.galvevel.ixvinix.serverinterface.ServerRequest;
import de.galvevel.ixvinix.serverinterface.ServerResponse;

import java.util.Map;

public class WaitForStatusService {
    /**
     * Each fragment ends with the id column, so the query only needs " = ?" appended. Queue rows
     * are additionally restricted to is_current = 'Y'.
     */
    private static final Map<Character, String> SQL_VAR = Map.ofEntries(
            Map.entry('Q', "sqts_action_queue WHERE is_current = 'Y' AND sqts_queue_id"),
            Map.entry('I', "sqts_batch_instance WHERE sqts_batch_instance_id")
    );

    public static ServerResponse executeService(ServerRequest serverRequest) throws Exception {
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setRequestId(serverRequest.getRequestId());

        WaitForStatusRequestPayload pl = serverRequest.getPayload(WaitForStatusRequestPayload.class);

        char entityType = pl.getEntityType();
        // The type is checked first. An unknown letter returns the error at once, before any
        // database access.
        if (!SQL_VAR.containsKey(entityType)) {
            serverResponse.setIxvinixError(new IxvinixError(IxvinixErrorID.ERR_UNSUPPORTED_ENTITY_TYPE,
                    "Service",
                    "Feature not implemented",
                    "WaitForStatusService.executeService",
                    "WaitForStatusService for entityType '" + entityType + "' not implemented"));
            return serverResponse;
        }

        Long entityId = pl.getEntityId();
        // The Long is unboxed for the comparison, so a null id throws NullPointerException instead
        // of producing this error.
        if (entityId == 0) {
            serverResponse.setIxvinixError(new IxvinixError(IxvinixErrorID.ERR_MISSING_ENTITY_ID,
                    "Service",
                    "Entity Id not given",
                    "WaitForStatusService.executeService",
                    "WaitForStatusService for entityType '" + entityType + "' with empty Entity Id"));
            return serverResponse;
        }

        String status = pl.getStatus();
        if (status == null) {
            // When no status is given, the service waits for "F".
            status = "F";
        }

        Integer timeoutInSeconds = pl.getTimeoutInSeconds();
        if (timeoutInSeconds == null) {
            // The default timeout is 86400 seconds, one full day.
            timeoutInSeconds = 60 * 60 * 24;
        }

        long startTime = System.currentTimeMillis();
        // Loop and check until timeoutInSeconds has passed
        do {
            // INSTR(?, status) > 0 treats the parameter as a set of accepted codes. For example,
            // "FE" matches a row whose status is F or E.
            String sql = "SELECT COUNT(*) cnt FROM " + SQL_VAR.get(entityType)
                    + " = ? AND INSTR(?, status) > 0";

            // A new pooled connection is taken on every poll and released before the sleep, so no
            // connection is held while waiting.
            try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0);
                 DsProxyPreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, entityId);
                ps.setString(2, status);
                try (DsProxyResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getInt(1) > 0) {
                        return serverResponse;
                    }
                }
            }
            // The loop condition runs after the sleep, so at least one query is made even with a
            // timeout of 0. Elapsed time is counted in whole seconds. With a timeout of 60,
            // polling stops once 60 full seconds have passed.
            Thread.sleep(1000);
        } while (((System.currentTimeMillis() - startTime) / 1000) < timeoutInSeconds);
        // This point is reached only when no poll found a matching row within the timeout.
        serverResponse.setIxvinixError(new IxvinixError(IxvinixErrorID.ERR_TIMEOUT_DURING_CHANGE_WAIT,
                "Service",
                "Timeout while waiting for an operation",
                "WaitForStatusService.executeService",
                "entityType = '" + entityType + "' wating for status in \"" + status + "\""));
        return serverResponse;
    }
}
