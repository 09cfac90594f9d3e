/*
 * Describes one failure: an error id, its source, operation and location, a message, and
 * optionally the cause's text plus the SQL, parameters and object details that led to it. The
 * Throwable constructor takes the message from the cause and also keeps cause.toString(), which
 * adds the exception class name. A cause without a message leaves message null.
 */
package de.ixvinix.errorhandling;

public class IxvinixError {

	private IxvinixErrorID errorId;
	private String source;
	private String operation;
	private String location;
	private String message;
	private String cause;
	private String sql;
	private String[] params;
	private String objectDetails;

	public IxvinixErrorID getErrorId() {
		return errorId;
	}

	public String getSource() {
		return source;
	}

	public String getOperation() {
		return operation;
	}

	public String getLocation() {
		return location;
	}

	public String getMessage() {
		return message;
	}

	public String getCause() {
		return cause;
	}

	public String getSql() {
		return sql;
	}

	public String[] getParams() {
		return params;
	}

	public String getObjectDetails() {
		return objectDetails;
	}

	public IxvinixError(IxvinixErrorID errorId, String source, String operation, String location, String message) {
		this.errorId = errorId;
		this.source = source;
		this.operation = operation;
		this.location = location;
		this.message = message;
	}

	public IxvinixError(IxvinixErrorID errorId, String source, String operation, String location, Throwable cause) {
		this(errorId, source, operation, location, cause.getMessage());
		this.cause = cause.toString();
	}

	/**
	 * Sets all three at once, so a second call replaces earlier values; the params array is kept,
	 * not copied.
	 */
	public void defineErrorCausingObjectDetails(String sql, String[] params, String objectDetails) {
		this.sql = sql;
		this.params = params;
		this.objectDetails = objectDetails;
	}
}
