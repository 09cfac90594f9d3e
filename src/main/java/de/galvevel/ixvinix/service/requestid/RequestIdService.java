package de.galvevel.ixvinix.service.requestid;

import java.sql.SQLException;

public class RequestIdService {

	public static int getNextRequestId(String kind, long id, String idType) throws SQLException {
		throw new UnsupportedOperationException();
	}
}
