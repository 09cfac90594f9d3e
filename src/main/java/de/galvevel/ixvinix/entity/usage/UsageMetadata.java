/*
 * Describes where a usage can be found: a location, a field, an entity type and its parent entity
 * type, all text and fixed once constructed.
 */
package de.galvevel.ixvinix.entity.usage;

import java.util.Objects;

public class UsageMetadata {

	private String location;
	private String field;
	private String entityType;
	private String parentEntityType;

	/**
	 * Leaves all four fields null.
	 */
	public UsageMetadata() {
	}

	public UsageMetadata(String location, String field, String entityType, String parentEntityType) {
		this.location = location;
		this.field = field;
		this.entityType = entityType;
		this.parentEntityType = parentEntityType;
	}

	public String getLocation() {
		return location;
	}

	public String getField() {
		return field;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getParentEntityType() {
		return parentEntityType;
	}

	/**
	 * Compares all four fields with Objects.equals, so nulls match nulls; hashCode covers the same
	 * four, making it usable as a set element or map key.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof UsageMetadata m && Objects.equals(location, m.location) && Objects.equals(field, m.field)
				&& Objects.equals(entityType, m.entityType) && Objects.equals(parentEntityType, m.parentEntityType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, field, entityType, parentEntityType);
	}
}
