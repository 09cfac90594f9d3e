/*
 * A tree element that adds a folder attribute type id and value, an icon id, a folder type id and
 * two flags, deletable and children. Both flags are primitives, so they read false when JSON input
 * leaves them out.
 */
package de.ixvinix.entity.tree;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Folder extends TreeElement {

	private Long folderAttributeTypeId;
	private String folderAttributeValue;
	private Long iconId;
	private Long folderTypeId;
	private boolean deletable;
	private boolean children;

	public Long getFolderAttributeTypeId() {
		return folderAttributeTypeId;
	}

	public void setFolderAttributeTypeId(Long folderAttributeTypeId) {
		this.folderAttributeTypeId = folderAttributeTypeId;
	}

	public String getFolderAttributeValue() {
		return folderAttributeValue;
	}

	public void setFolderAttributeValue(String folderAttributeValue) {
		this.folderAttributeValue = folderAttributeValue;
	}

	public Long getIconId() {
		return iconId;
	}

	public void setIconId(Long iconId) {
		this.iconId = iconId;
	}

	public Long getFolderTypeId() {
		return folderTypeId;
	}

	public void setFolderTypeId(Long folderTypeId) {
		this.folderTypeId = folderTypeId;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * Jackson auto-detects only get- and is-prefixed getters, so without this name the children
	 * flag would be missing from serialized output.
	 */
	@JsonProperty("children")
	public boolean hasChildren() {
		return children;
	}

	public void setChildren(boolean children) {
		this.children = children;
	}
}
