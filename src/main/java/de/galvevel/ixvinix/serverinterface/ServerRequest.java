/*
 * Holds one incoming service request: an id to echo back, a command that picks the handler, and a
 * payload kept as an untyped JSON tree until a handler asks for it in a concrete type. RestService
 * builds it from the request body with the shared mapper, and handlers then call getPayload with
 * their own payload class.
 */
package de.galvevel.ixvinix.serverinterface;

import com.fasterxml.jackson.databind.JsonNode;
import de.galvevel.ixvinix.entity.trigger.TriggerStatement;
import de.galvevel.ixvinix.entity.variable.Variable;
import de.galvevel.ixvinix.json.JsonMapper;
import java.io.IOException;
import java.util.List;

public class ServerRequest {

	private int requestId;
	private String command;
	private JsonNode payload;
	private String loglevel;
	private List<Variable> variableList;
	private List<TriggerStatement> triggerStatementList;

	public ServerRequest() {
	}

	/**
	 * Converts any object into a JSON tree through the shared mapper, so a request built in code
	 * carries the same payload shape as a parsed one.
	 */
	public ServerRequest(Object payload) {
		this.payload = JsonMapper.toJsonNode(payload);
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getCommand() {
		return command;
	}

	public JsonNode getPayload() {
		return payload;
	}

	/**
	 * Binds the stored tree to the given class again on each call; a tree that does not fit the
	 * class makes the mapper throw an IOException.
	 */
	public <T> T getPayload(Class<T> type) throws IOException {
		return JsonMapper.getMapper().treeToValue(payload, type);
	}

	public void setPayload(JsonNode payload) {
		this.payload = payload;
	}

	public String getLoglevel() {
		return loglevel;
	}

	public void setLoglevel(String loglevel) {
		this.loglevel = loglevel;
	}

	public void setVariableList(List<Variable> variableList) {
		this.variableList = variableList;
	}

	public void setTriggerStatementList(List<TriggerStatement> triggerStatementList) {
		this.triggerStatementList = triggerStatementList;
	}
}
