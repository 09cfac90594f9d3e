/*
 * Holds one deployment message together with the instance, element type, id and name it belongs
 * to, and an optional stack trace; each field is a plain getter/setter pair.
 */
package de.galvevel.ixvinix.deployment;

/**
 * One message of a deployment; eventType is LOG, COMMAND or FAIL.
 */
public class DeploymentEvent {

	/**
	 * deploymentInstanceId, elementType, elementId and elementName are copied from the
	 * DeploymentContext when DeploymentEventFactory makes the event.
	 */
	private Long deploymentInstanceId;
	private String elementType;
	private Long elementId;
	private String elementName;
	private String eventType;
	private String message;
	/**
	 * Frame texts joined by newlines; null unless the event came from the stack-trace variant of
	 * DeploymentEventFactory.fail.
	 */
	private String stackTrace;

	public Long getDeploymentInstanceId() {
		return deploymentInstanceId;
	}

	public void setDeploymentInstanceId(Long deploymentInstanceId) {
		this.deploymentInstanceId = deploymentInstanceId;
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public Long getElementId() {
		return elementId;
	}

	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
