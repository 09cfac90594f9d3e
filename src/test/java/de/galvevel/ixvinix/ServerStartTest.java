package de.galvevel.ixvinix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerStartTest extends ServerTestBase {

	@Test
	void serverIsUpAndAnswersUnknownCommands() throws Exception {
		assertEquals(200, rest.getForEntity("/", String.class).getStatusCode().value());
		assertEquals(7, call("noSuchCommand", null).get("requestId").asInt());
	}
}
