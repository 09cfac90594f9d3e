/*
 * Builds the JSON answer to one request. It holds the echoed request id and a payload tree, and on
 * failure an Error with code, source, message and detail text. It may also carry an IxvinixError
 * and debug data. The static factories cover three shapes: an empty answer, an error, and an error
 * whose detail is an exception's printed stack trace. RestService sets the IxvinixError afterwards
 * on the response the factory returns.
 */
package de.galvevel.ixvinix.serverinterface;

import com.fasterxml.jackson.databind.JsonNode;
import de.galvevel.ixvinix.json.JsonMapper;
import de.ixvinix.errorhandling.IxvinixError;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class ServerResponse {

	/**
	 * An Integer rather than the int of ServerRequest, so a response can also carry no request id.
	 */
	private Integer requestId;
	private JsonNode payload;
	private Error error;
	private IxvinixError ixvinixError;
	private Map<String, String> debugData;

	public ServerResponse() {
	}

	public ServerResponse(Integer requestId, Object payload) {
		this.requestId = requestId;
		setPayloadByObject(payload);
	}

	/**
	 * Starts from a response with a null payload object and only adds the error; the detail text
	 * ends up in the Error's stackTrace field.
	 */
	public static ServerResponse errorResponse(Integer requestId, int errorCode, String source, String message, String detail) {
		ServerResponse r = new ServerResponse(requestId, null);
		r.error = new Error(errorCode, source, message, detail);
		return r;
	}

	/**
	 * Prints the exception's full stack trace, causes included, into a string and passes it on as
	 * the detail, so the client gets the trace as text.
	 */
	public static ServerResponse exceptionResponse(Integer requestId, int errorCode, String source, Exception ex, String message) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return errorResponse(requestId, errorCode, source, message, sw.toString());
	}

	public static ServerResponse emptyResponse(Integer requestId) {
		return new ServerResponse(requestId, null);
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public JsonNode getPayload() {
		return payload;
	}

	public <T> T getPayload(Class<T> type) throws IOException {
		return JsonMapper.getMapper().treeToValue(payload, type);
	}

	public void setPayload(JsonNode payload) {
		this.payload = payload;
	}

	public void setPayloadByObject(Object payload) {
		this.payload = JsonMapper.toJsonNode(payload);
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public IxvinixError getIxvinixError() {
		return ixvinixError;
	}

	public void setIxvinixError(IxvinixError ixvinixError) {
		this.ixvinixError = ixvinixError;
	}

	public Map<String, String> getDebugData() {
		return debugData;
	}

	public void setDebugData(Map<String, String> debugData) {
		this.debugData = debugData;
	}

	/**
	 * Its fields are set only through the four-argument constructor; the getters expose them for
	 * JSON output.
	 */
	public static class Error {

		private int errorCode;
		private String errorSource;
		private String errorMessage;
		private String stackTrace;

		public Error() {
		}

		public Error(int errorCode, String errorSource, String errorMessage, String stackTrace) {
			this.errorCode = errorCode;
			this.errorSource = errorSource;
			this.errorMessage = errorMessage;
			this.stackTrace = stackTrace;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorSource() {
			return errorSource;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getStackTrace() {
			return stackTrace;
		}
	}
}
