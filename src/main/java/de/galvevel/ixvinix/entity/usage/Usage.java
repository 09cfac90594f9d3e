/*
 * One place where something is used: a usage text, a field name and a DsEntityType, compared by
 * value.
 */
package de.galvevel.ixvinix.entity.usage;

import java.util.Objects;

import de.ixvinix.entity.DsEntityType;

public class Usage {

	private String ixvinixUsage;
	private String field;
	private DsEntityType type;

	public String getIxvinixUsage() {
		return ixvinixUsage;
	}

	public void setIxvinixUsage(String ixvinixUsage) {
		this.ixvinixUsage = ixvinixUsage;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public DsEntityType getType() {
		return type;
	}

	public void setType(DsEntityType type) {
		this.type = type;
	}

	/**
	 * Equal when all three fields match, with type compared by reference; hashCode uses the same
	 * three fields, so Usage works in sets and as a map key.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Usage u && Objects.equals(ixvinixUsage, u.ixvinixUsage) && Objects.equals(field, u.field) && type == u.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(ixvinixUsage, field, type);
	}
}
