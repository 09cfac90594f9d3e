/*
 * Checks on the running server that GET / answers 200 and that an unknown command comes back as
 * error -1 naming that command.
 */
package de.galvevel.ixvinix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ServerStartTest extends ServerTestBase {

	@Test
	void serverIsUpAndAnswersUnknownCommands() throws Exception {
		assertEquals(200, rest.getForEntity("/", String.class).getStatusCode().value());
		JsonNode answer = call("noSuchCommand", null);
		// call always sends requestId 7, and the answer echoes it.
		assertEquals(7, answer.get("requestId").asInt());
		assertEquals(-1, answer.get("error").get("errorCode").asInt());
		assertEquals("Unknown command: noSuchCommand", answer.get("error").get("errorMessage").asText());
	}
}
