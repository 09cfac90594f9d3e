package de.galvevel.ixvinix.deployment.event;

import java.util.function.Consumer;

import de.galvevel.ixvinix.deployment.DeploymentEvent;
import de.galvevel.ixvinix.deployment.DeploymentEventFactory;
import de.ixvinix.entity.deployment.context.DeploymentContext;
import de.ixvinix.entity.tree.Folder;

/**
 * Hands the events of one element to a consumer. The context is read when an event is made, so later
 * changes to it show in later events.
 */
public class DeploymentEventConsumer {

	private final DeploymentContext context;
	private final Consumer<DeploymentEvent> consumer;

	public DeploymentEventConsumer(DeploymentContext context, Consumer<DeploymentEvent> consumer) {
		this.context = context;
		this.consumer = consumer;
	}

	public void logEvent(String message) {
		consumer.accept(DeploymentEventFactory.log(context, message));
	}

	/**
	 * The event is made from the context derived for the folder; this consumer's own context field
	 * is not replaced.
	 */
	public void logEvent(Folder folder, String message) {
		consumer.accept(DeploymentEventFactory.log(DeploymentContext.copyForElement(context, folder), message));
	}

	/**
	 * Receives the text as BaseDeployer.execute formats it, including values.
	 */
	public void commandEvent(String command) {
		consumer.accept(DeploymentEventFactory.command(context, command));
	}

	public void failEvent(String message) {
		consumer.accept(DeploymentEventFactory.fail(context, message));
	}

	/**
	 * Start and End are ordinary LOG events, not a separate event type.
	 */
	public void startElement() {
		logEvent("Start");
	}

	public void endElement() {
		logEvent("End");
	}
}
