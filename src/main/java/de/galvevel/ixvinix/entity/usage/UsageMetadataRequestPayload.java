/*
 * Carries one DsEntityType as a request body; nothing in this class sets it, and the getter only
 * reads it.
 */
package de.galvevel.ixvinix.entity.usage;

import de.ixvinix.entity.DsEntityType;

public class UsageMetadataRequestPayload {

	private DsEntityType dsEntityType;

	public DsEntityType getDsEntityType() {
		return dsEntityType;
	}
}
