/*
 * Customizes the embedded Tomcat server and supplies the task executor bean. When server.http.port
 * is nonzero, a second HTTP/1.1 NIO connector listens on that port beside the main one. A JVM
 * shutdown hook broadcasts SHUTDOWN to clients, and applicationTaskExecutor is the executor
 * SchedulerBean uses to run the scheduler.
 */
package de.galvevel.ixvinix.server;

import de.ixvinix.notification.ServerStatus;
import de.galvevel.ixvinix.service.websocket.NotifyClientService;

import jakarta.annotation.PostConstruct;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

/**
 * Prepares the Tomcat web container
 *
 */
@Configuration
public class TomcatConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    // additional HTTP channel, disabled when 0
    @Value("${server.http.port:0}")
    private int httpPort;
    
    @Autowired
    private NotifyClientService notifyClientService;

    @PostConstruct
    public void init() {

		// Runs at JVM shutdown, such as on normal exit or a termination signal, whether or not the
		// Spring lifecycle has already stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(
				    () -> notifyClientService.broadcastServerStatus(ServerStatus.SHUTDOWN)));
	}

    @Override
    public void customize(TomcatServletWebServerFactory factory) {

        // use the same server also for HTTP on a different port
        if (httpPort != 0) {
            // The connector runs beside the default one. Because of the check above, a port of 0
            // adds nothing.
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setPort(httpPort);

            factory.addAdditionalTomcatConnectors(connector);
        }
    }

    /**
     * Task pool that executes spawning of threads 
     */
	@Bean(name="applicationTaskExecutor")
    public TaskExecutor taskExecutor() {
        // SimpleAsyncTaskExecutor starts a new thread for each task instead of pooling them. The
        // threads are named with the prefix ixvinix-task- followed by a counter.
        return new SimpleAsyncTaskExecutor("ixvinix-task-");
    }
}
