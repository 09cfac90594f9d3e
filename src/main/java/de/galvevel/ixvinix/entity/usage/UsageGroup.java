/*
 * Groups the Usage entries found in one DsEntity with a location name, an element name and a path.
 */
package de.galvevel.ixvinix.entity.usage;

import java.util.List;
import java.util.Objects;

import de.ixvinix.entity.DsEntity;

/**
 * The usages found in one entity. Equal when entity and element name are, so the same entity found
 * by several searches is listed once.
 */
public class UsageGroup {

	private DsEntity dsEntity;
	private String locationName;
	private String elementName;
	private String path;
	/**
	 * Stored and returned as given, with no copy.
	 */
	private List<Usage> usages;

	public DsEntity getDsEntity() {
		return dsEntity;
	}

	public void setDsEntity(DsEntity dsEntity) {
		this.dsEntity = dsEntity;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<Usage> getUsages() {
		return usages;
	}

	public void setUsages(List<Usage> usages) {
		this.usages = usages;
	}

	/**
	 * locationName, path and usages take no part, so two groups differing only in these count as
	 * one; the entity is compared with its own equals.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof UsageGroup g && Objects.equals(dsEntity, g.dsEntity) && Objects.equals(elementName, g.elementName);
	}

	/**
	 * Hashes the same two fields equals compares, so a HashSet keeps one group per entity and
	 * element name.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(dsEntity, elementName);
	}
}
