/*
 * Pushes server-side notifications to connected clients through Spring's SimpMessagingTemplate.
 * Deployment and server status go to fixed topics. Deployment events and per-object messages go to
 * sub-destinations of the form topic/id. Events are serialized to JSON, with the message shortened
 * to at most 5000 characters first.
 */
package de.galvevel.ixvinix.service.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.ixvinix.notification.NotificationTopic;
import de.ixvinix.notification.ServerStatus;
import de.galvevel.ixvinix.deployment.DeploymentEvent;
import de.galvevel.ixvinix.json.JsonMapper;

import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class NotifyClientService {

    private static final Logger LOGGER = Logger.getLogger(NotifyClientService.class.getName());
    /**
     * The template is injected by Spring, so this class works only when obtained as a Spring bean.
     */
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    public void broadCastDeploymentInstance(Long objectId) {
        String destination = NotificationTopic.DEPLOYMENT_STATUS.getTopicName();
        // The id is sent as its string form. A null id is sent as "null".
        messagingTemplate.convertAndSend(destination, String.valueOf(objectId));
    }

    public void broadcastServerStatus(ServerStatus status) {
        String destination = NotificationTopic.SERVER_STATUS.getTopicName();
        // The status object is passed unconverted, leaving conversion to the template's message
        // converter.
        messagingTemplate.convertAndSend(destination, status);
    }

    public void broadCastMessage(DeploymentEvent deploymentEvent, NotificationTopic notificationTopic) {

        // The instance id is appended to the topic name. For example, topic name "t" and id 42
        // give "t/42".
        String destination = "%s/%d".formatted(notificationTopic.getTopicName(), deploymentEvent.getDeploymentInstanceId());

        try {
            // Truncate the message if it is too long for the websocket
            String message = deploymentEvent.getMessage();
            if (message != null && message.length() > 5000) {
                LOGGER.warning("Message too long for websocket: " + message);
                // The first 4997 characters plus "..." give exactly 5000. The caller's event
                // object itself is modified.
                deploymentEvent.setMessage(message.substring(0, 4997) + "...");
                LOGGER.warning("Message truncated to: " + deploymentEvent.getMessage());
            }

            String json = JsonMapper.toJson(deploymentEvent);
            messagingTemplate.convertAndSend(destination, json);
        } catch (JsonProcessingException e) {
            // When serialization fails, nothing is sent and only this warning is logged.
            LOGGER.warning("Failed to convert DeploymentInstanceEvent to JSON: " + e.getMessage());
        }
    }

    public void broadCastMessage(Long objectId, String message, NotificationTopic notificationTopic) {
        String destination = "%s/%d".formatted(notificationTopic.getTopicName(), objectId);
        // The message is sent unchanged, without JSON wrapping or truncation.
        messagingTemplate.convertAndSend(destination, message);
    }
}
