/*
 * Each constant carries its fixed topic path, returned by getTopicName;
 * DEPLOYMENT_LOG_PROJECT_SERVER maps to /topic/deploymentLog.
 */
package de.ixvinix.notification;

/**
 * STOMP broker destinations.
 */
public enum NotificationTopic {
	DEPLOYMENT_STATUS("/topic/deploymentStatus"), SERVER_STATUS("/topic/serverStatus"),
	DEPLOYMENT_LOG_PROJECT_SERVER("/topic/deploymentLog");

	private final String topicName;

	NotificationTopic(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicName() {
		return topicName;
	}
}
