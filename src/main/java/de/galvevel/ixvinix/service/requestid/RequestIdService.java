package de.galvevel.ixvinix.service.requestid;

import de.ixvinix.dsproxy.DsProxyConnection;
import de.galvevel.ixvinix.log.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Hands out request ids. Each id is a row of sqts_request that names what the request was made
 * for (kind "Run" for a queue entry, "Validate" for an action); SQTS_REQUEST_RESULT rows refer to
 * it by request_id.
 */
public class RequestIdService {

	private static final String CLASS = "REQUESTIDSERVICE";

	public static int getNextRequestId(String kind, long id, String idType) throws SQLException {
		// Its own repository connection, so the commit below covers this row only and none of the
		// caller's work.
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0)) {
			int requestId;
			try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR sq_sqts_request"); ResultSet rs = ps.executeQuery()) {
				rs.next();
				requestId = rs.getInt(1);
			}
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO sqts_request(request_id, request_kind, ref_id, ref_id_type, request_dt) VALUES (?, ?, ?, ?, ?)")) {
				ps.setInt(1, requestId);
				ps.setString(2, kind);
				ps.setLong(3, id);
				ps.setString(4, idType);
				ps.setTimestamp(5, Timestamp.from(Instant.now()));
				ps.executeUpdate();
			}
			// Auto-commit is off, so the row is only kept once it is committed.
			conn.commit();
			Log.writeInfo(CLASS, "getNextRequestId", kind + " " + idType + " " + id + " -> " + requestId);
			return requestId;
		}
	}
}
