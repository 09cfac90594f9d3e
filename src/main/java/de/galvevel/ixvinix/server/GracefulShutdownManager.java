/*
 * Broadcasts server status to connected clients through NotifyClientService: STARTED when Spring
 * starts this lifecycle bean, and SHUTDOWN when it stops. Stop is reached both from the
 * context-closed event and from Spring's lifecycle stop call, and the isRunning flag lets only the
 * first of these broadcast.
 */
package de.galvevel.ixvinix.server;

import de.ixvinix.notification.ServerStatus;
import de.galvevel.ixvinix.service.websocket.NotifyClientService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class GracefulShutdownManager implements SmartLifecycle, ApplicationListener<ContextClosedEvent> {
    private boolean isRunning = false;

    @Autowired
    private NotifyClientService notifyClientService;

    @Override
    public void stop() {
        if (isRunning) {
            notifyClientService.broadcastServerStatus(ServerStatus.SHUTDOWN);
        }
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void start() {
        isRunning = true;
        notifyClientService.broadcastServerStatus(ServerStatus.STARTED);
    }

    @Override
    public int getPhase() {
        // The highest phase, so Spring starts this bean after all other lifecycle beans and stops
        // it before them.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        stop();
    }
}
