/*
 * Carries a business area's id, name, description, icon id and sorting text as private fields; the
 * class has setters only, so nothing in it reads a value back.
 */
package de.ixvinix.entity.businessarea;

public class BusinessArea {

	private Long businessAreaId;
	private String businessAreaName;
	private String businessAreaDescription;
	private Long iconId;
	/**
	 * Sorting is text, as in TreeElement.
	 */
	private String businessAreaSorting;

	public void setBusinessAreaId(Long businessAreaId) {
		this.businessAreaId = businessAreaId;
	}

	public void setBusinessAreaName(String businessAreaName) {
		this.businessAreaName = businessAreaName;
	}

	public void setBusinessAreaDescription(String businessAreaDescription) {
		this.businessAreaDescription = businessAreaDescription;
	}

	public void setIconId(Long iconId) {
		this.iconId = iconId;
	}

	public void setBusinessAreaSorting(String businessAreaSorting) {
		this.businessAreaSorting = businessAreaSorting;
	}
}
