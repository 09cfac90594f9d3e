/*
 * Reports a run's processed row count, boxed so it may be null, and a list of ixvinixStatistic
 * entries.
 */
package de.galvevel.ixvinix.entity.run;

import de.galvevel.ixvinix.modules.ixvinixStatistic;
import java.util.List;

public class RunResponsePayload {

	private Long rowsProcessed;
	private List<ixvinixStatistic> statistics;

	public Long getRowsProcessed() {
		return rowsProcessed;
	}

	public List<ixvinixStatistic> getStatistics() {
		return statistics;
	}
}
