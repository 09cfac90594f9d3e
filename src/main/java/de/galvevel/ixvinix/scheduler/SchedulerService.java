package de.galvevel.ixvinix.scheduler;

public class SchedulerService {

	public SchedulerService() {
	}

	public void schedule() {
	}

	public void stopScheduler() {
	}

	public static void Wakeup() {
	}

	public static void Wakeup(String action, long queueId, String message) {
	}
}
