/*
 * Wraps a list of usage groups, which is stored and returned exactly as passed, without copying.
 */
package de.galvevel.ixvinix.entity.usage;

import java.util.List;

public class UsageResponsePayload {

	private List<UsageGroup> usageGroups;

	public UsageResponsePayload(List<UsageGroup> usageGroups) {
		this.usageGroups = usageGroups;
	}

	public List<UsageGroup> getUsageGroups() {
		return usageGroups;
	}
}
