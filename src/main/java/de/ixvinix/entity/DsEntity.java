/*
 * A value object naming one entity of the usage search: its kind plus up to three location keys,
 * of which the second is text. Equality and hash use all four fields, so an instance can serve as
 * a map or set key.
 */
package de.ixvinix.entity;

import java.util.Objects;

public class DsEntity {

	private DsEntityType dsEntityType;
	private Long locationKey1;
	private String locationKey2;
	private Long locationKey3;

	public DsEntity() {
	}

	public DsEntity(DsEntityType dsEntityType, Long locationKey1) {
		this(dsEntityType, locationKey1, null, null);
	}

	public DsEntity(DsEntityType dsEntityType, Long locationKey1, String locationKey2, Long locationKey3) {
		this.dsEntityType = dsEntityType;
		this.locationKey1 = locationKey1;
		this.locationKey2 = locationKey2;
		this.locationKey3 = locationKey3;
	}

	public DsEntityType getDsEntityType() {
		return dsEntityType;
	}

	public Long getLocationKey1() {
		return locationKey1;
	}

	public String getLocationKey2() {
		return locationKey2;
	}

	public Long getLocationKey3() {
		return locationKey3;
	}

	@Override
	public boolean equals(Object o) {
		// The enum kind is compared by identity, and a null key equals only null, so new
		// DsEntity(ACTION, 4L) equals new DsEntity(ACTION, 4L, null, null).
		return o instanceof DsEntity e && dsEntityType == e.dsEntityType && Objects.equals(locationKey1, e.locationKey1)
				&& Objects.equals(locationKey2, e.locationKey2) && Objects.equals(locationKey3, e.locationKey3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dsEntityType, locationKey1, locationKey2, locationKey3);
	}
}
