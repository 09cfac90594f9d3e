/*
 * Common base of the tree's folders and artifacts: id, name, parent id and sorting text, which
 * both subclasses inherit.
 */
package de.ixvinix.entity.tree;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.ixvinix.entity.tree.artifact.Artifact;

/**
 * Jackson writes and reads the concrete class through a "kind" property, "folder" or "artifact"; a
 * new subclass needs its own entry below to map.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({ @JsonSubTypes.Type(value = Folder.class, name = "folder"), @JsonSubTypes.Type(value = Artifact.class, name = "artifact") })
public abstract class TreeElement {

	private Long id;
	private String name;
	private Long parentId;
	private String sorting;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getSorting() {
		return sorting;
	}

	public void setSorting(String sorting) {
		this.sorting = sorting;
	}
}
