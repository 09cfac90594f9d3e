/*
 * Describes one validation error of a sheet: the action's name and id, an error class, code,
 * message and type, and the raw stack trace frames.
 */
package de.galvevel.ixvinix.entity.sheetvalidate;

public class SheetValidationError {

	private String actionName;
	private String errorClass;
	private int errorCode;
	private String errorMsg;
	/**
	 * An int, so action ids above Integer.MAX_VALUE cannot be held here.
	 */
	private int sqtsActionId;
	/**
	 * Kept as StackTraceElement objects, not as the joined text DeploymentEvent stores.
	 */
	private StackTraceElement[] stackTrace;
	private String errorType;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getErrorClass() {
		return errorClass;
	}

	public void setErrorClass(String errorClass) {
		this.errorClass = errorClass;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getSqtsActionId() {
		return sqtsActionId;
	}

	public void setSqtsActionId(int sqtsActionId) {
		this.sqtsActionId = sqtsActionId;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
}
