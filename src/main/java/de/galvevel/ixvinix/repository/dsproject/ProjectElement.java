/*
 * One element of a project, identified by its type and id and linked to the element before it
 * through previousElementId. toString shows the type, the id and that link.
 */
package de.galvevel.ixvinix.repository.dsproject;

public class ProjectElement {

	private Long projectId;
	private String elementType;
	private long elementId;
	/**
	 * A primitive long, so an element whose predecessor is never set holds 0 here.
	 */
	private long previousElementId;
	private Boolean enabled;
	/**
	 * iconId, elementName, elementDescription and deleted have setters but no getters in this
	 * class.
	 */
	private long iconId;
	private String elementName;
	private String elementDescription;
	private boolean deleted;

	public Long getProjectId() {
		return projectId;
	}

	public String getElementType() {
		return elementType;
	}

	public long getElementId() {
		return elementId;
	}

	public long getPreviousElementId() {
		return previousElementId;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public void setElementId(long elementId) {
		this.elementId = elementId;
	}

	public void setPreviousElementId(long previousElementId) {
		this.previousElementId = previousElementId;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setIconId(long iconId) {
		this.iconId = iconId;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public void setElementDescription(String elementDescription) {
		this.elementDescription = elementDescription;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		// Example: type "S", id 5 and previous id 4 give "S,5<-4"; a null type prints as "null".
		return elementType + "," + elementId + "<-" + previousElementId;
	}
}
