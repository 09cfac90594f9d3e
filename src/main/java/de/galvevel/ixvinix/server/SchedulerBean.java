/*
 * Creates a SchedulerService once Spring has injected this bean, and gives it the polling interval
 * and an optional mail sender. Its schedule loop runs on the applicationTaskExecutor, so init
 * returns without waiting for it. On container shutdown the service is asked to stop.
 */
package de.galvevel.ixvinix.server;

import de.galvevel.ixvinix.log.Log;
import de.galvevel.ixvinix.scheduler.SchedulerService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * Bean to start/terminate scheduler
 * 
 */
@Service
public class SchedulerBean {
	private final static String CLASS = "SCHEDULERBEAN";

	@Qualifier("applicationTaskExecutor")
	@Autowired
	private TaskExecutor applicationTaskExecutor;

	/** Made by Spring from the spring.mail settings; null when spring.mail.host is not set. */
	@Autowired(required = false)
	private JavaMailSender mailSender;

	/**
	 * Interval handed to the scheduler. It is 2000 when the property is absent.
	 */
	@Value("${de.galvevel.ixvinix.scheduler.interval:2000}")
	private long schedulerInterval;

	SchedulerService sv;
	
	@PostConstruct
	public void init() {
		
		try {
			sv = new SchedulerService();
			sv.setInterval(schedulerInterval);
			sv.setMailSender(mailSender);
			// The loop runs on another thread, so an exception from schedule() is logged inside
			// the task and never reaches the catch in init.
			applicationTaskExecutor.execute(() -> {
				try {
					sv.schedule();
				} catch (Exception e) {
					Log.writeInfo(CLASS, "Scheduler start", e);
				}
			});

			Log.writeInfo(CLASS, "init", "Scheduler started");

		} catch (Exception e1) {
			Log.writeInfo(CLASS, "Scheduler start", e1);
		}

		if (applicationTaskExecutor == null) {
			Log.writeInfo(CLASS, "init", "ExecutorService is null");
		}
	}

	@PreDestroy
	public void tearDown() {
		Log.writeInfo(CLASS, "tearDown", "Container is about to shutdown the scheduler");
		// sv is still null when the SchedulerService constructor threw in init, so stop is only
		// requested from a service that was created.
		if (sv != null) {
			sv.stopScheduler();
		}
	}
}
