package de.galvevel.ixvinix.service.runelements;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A node of the run plan. usedByTask holds the tasks that depend on this one, so the walk runs
 * from a task towards the end of the plan.
 */
public class Task {

	private long actionQueueId;
	private long prevDuration;
	Set<Task> usedByTask;
	private long minDurationToEnd;

	public Task(long actionQueueId, long actionId, long prevDuration) {
		this.minDurationToEnd = -1;
		this.usedByTask = new HashSet<Task>();
		this.actionQueueId = actionQueueId;
		this.prevDuration = prevDuration;
	}

	/**
	 * The edge is stored on aTask, not on this task: this task joins the set of tasks that use
	 * aTask.
	 */
	public void addDependsOn(Task aTask) {
		aTask.usedByTask.add(this);
	}

	/**
	 * This is the starting call from the build of the Runplan
	 * @param cntActions The number of actions in this runplan
	 * @return The Number of seconds in which the runplan will be completed including this action
	 * @throws Exception If a dependency loop is detected
	 */
	public long getMinDurationToEnd(long cntActions) throws Exception {
		return getMinDurationToEnd(cntActions, 0);
	}
	
	/**
	 * Calculate Maximum Duration
	 * @param cntActions The number of actions in this runplan
	 * @param iterationLevel Actual level of iteration of this logic
	 * @return The Number of seconds in which the runplan will be completed including this action
	 * @throws Exception If a dependency loop is detected
	 */
	public long getMinDurationToEnd(long cntActions, long iterationLevel)
			throws Exception {
		// No path is longer than the number of actions, so a deeper call means a cycle. A task is
		// cached only after all its dependents return, so the cache never stops a cycle.
		if (iterationLevel > cntActions)
			throw new Exception(
					"Loop detected.. please check the batch dependency's");

		// -1 means not computed yet. Example: prevDuration 10 with dependents returning 5 and 7
		// gives 17.
		if (this.minDurationToEnd == -1) {
			long duration = 0;
			for (Task n : this.usedByTask) {
				long newDuration = n.getMinDurationToEnd(cntActions,
						iterationLevel + 1);
				if (newDuration > duration)
					duration = newDuration;
			}
			this.minDurationToEnd = this.prevDuration + duration;
		}

		return this.minDurationToEnd;
	}

	public long getActionQueueId() {
		return actionQueueId;
	}
	
	@Override
	public String toString() {		
		String depString = 
				this.usedByTask.stream()
			        .map(Task::toString)
			        .collect(Collectors.joining(",", "[", "]"));		
		return String.format("{ getActionQueueId:%s, dependsOnTask:%s}", getActionQueueId(), depString);			
	}
	
}
