/*
 * Names each WebSocket session after the "clientId" request header when a servlet request carries
 * one. Otherwise the default user resolution of DefaultHandshakeHandler is used.
 */
package de.galvevel.ixvinix.service.websocket;

import java.security.Principal;
import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

public class CustomHandshakeHandler extends DefaultHandshakeHandler {
    @Override
    protected Principal determineUser(ServerHttpRequest request, WebSocketHandler wsHandler, Map<String, Object> attributes) {
        if (request instanceof ServletServerHttpRequest servletRequest) {
            String clientId = servletRequest.getServletRequest().getHeader("clientId");
            if (clientId != null) {
                // Principal's only abstract method is getName, so this lambda is a principal whose
                // name is the header value.
                return () -> clientId; // Identify with our own client ID
            }
        }
        return super.determineUser(request, wsHandler, attributes);
    }
}
