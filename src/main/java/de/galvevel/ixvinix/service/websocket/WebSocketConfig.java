package de.galvevel.ixvinix.service.websocket;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP endpoint and simple broker for the client notifications of NotifyClientService.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		// Clients open their STOMP session at /ws.
		registry.addEndpoint("/ws").setHandshakeHandler(new CustomHandshakeHandler());
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {
		// Destinations under /topic go through the in-memory broker that clients subscribe to.
		registry.enableSimpleBroker("/topic");
		// the events of a deployment reach each client in the order they were sent
		registry.setPreservePublishOrder(true);
	}
}
