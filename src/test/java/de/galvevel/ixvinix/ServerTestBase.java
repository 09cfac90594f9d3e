package de.galvevel.ixvinix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.galvevel.ixvinix.json.JsonMapper;
import de.galvevel.ixvinix.server.IxvinixServer;
import de.ixvinix.dsproxy.DsProxyConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Starts the whole server on a random port against an in-memory repository.
 */
@SpringBootTest(classes = IxvinixServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServerTestBase {

	static {
		// Set in a static block so the property exists before Spring starts the context;
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open.
		System.setProperty("de.galvevel.db.url", "jdbc:h2:mem:ixvinix;DB_CLOSE_DELAY=-1");
	}

	@Autowired
	protected TestRestTemplate rest;

	/** Sends one request to POST /service and answers the response. */
	protected JsonNode call(String command, Object payload) throws Exception {
		ObjectNode request = JsonMapper.getMapper().createObjectNode();
		// A fixed requestId of 7; tests check that it comes back in answers and in module output.
		request.put("requestId", 7);
		request.put("command", command);
		request.set("payload", JsonMapper.toJsonNode(payload));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String body = rest.postForObject("/service", new HttpEntity<>(request.toString(), headers), String.class);
		return JsonMapper.getMapper().readTree(body);
	}

	/** Runs one statement on the repository and commits it. */
	protected static void sql(String sql, Object... params) throws Exception {
		// Runs through the same path as column and drops the result; update counts are not
		// answered.
		query(sql, params, false);
	}

	/** Answers the first column of every row of a query on the repository. */
	protected static List<Object> column(String sql, Object... params) throws Exception {
		// Values keep their JDBC types, so numbers come back as numbers, not as text.
		return query(sql, params, false);
	}

	/** Answers the first column of the first row as text, or null. */
	protected static String value(String sql, Object... params) throws Exception {
		List<Object> values = query(sql, params, true);
		// Every value was read with getString, so the cast holds; a SQL NULL in the first row also
		// answers null.
		return values.isEmpty() ? null : (String) values.get(0);
	}

	private static List<Object> query(String sql, Object[] params, boolean asText) throws Exception {
		List<Object> values = new ArrayList<>();
		// Uses pooled connection 0; the statement is closed before the connection.
		try (DsProxyConnection conn = DsProxyConnection.getPooledConnection(0); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters count from 1.
				ps.setObject(i + 1, params[i]);
			}
			// execute answers true only for a result set, so updates add no values.
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					while (rs.next()) {
						values.add(asText ? rs.getString(1) : rs.getObject(1));
					}
				}
			}
			// Every statement is committed, queries included, so rows inserted here are visible to
			// the server's own connections.
			conn.commit();
		}
		return values;
	}
}
