/*
 * Makes DeploymentEvent objects with one static method per event type, each stamped with the
 * instance, element type, id and name read from a DeploymentContext at call time, so later changes
 * to the context do not alter an event already made.
 */
package de.galvevel.ixvinix.deployment;

import java.util.Arrays;
import java.util.stream.Collectors;

import de.ixvinix.entity.deployment.context.DeploymentContext;

public class DeploymentEventFactory {

	public static DeploymentEvent log(DeploymentContext context, String message) {
		return event(context, "LOG", message);
	}

	public static DeploymentEvent command(DeploymentContext context, String command) {
		return event(context, "COMMAND", command);
	}

	public static DeploymentEvent fail(DeploymentContext context, String message) {
		return event(context, "FAIL", message);
	}

	/**
	 * Argument order differs from the other fail overload. Each frame becomes its String.valueOf
	 * text, one per line, and a null array throws NullPointerException.
	 */
	public static DeploymentEvent fail(String message, StackTraceElement[] stackTrace, DeploymentContext context) {
		DeploymentEvent e = event(context, "FAIL", message);
		e.setStackTrace(Arrays.stream(stackTrace).map(String::valueOf).collect(Collectors.joining("\n")));
		return e;
	}

	private static DeploymentEvent event(DeploymentContext context, String eventType, String message) {
		DeploymentEvent e = new DeploymentEvent();
		e.setDeploymentInstanceId(context.getDeploymentInstanceId());
		e.setElementType(context.getElementType());
		e.setElementId(context.getElementId());
		e.setElementName(context.getElementName());
		e.setEventType(eventType);
		e.setMessage(message);
		return e;
	}
}
