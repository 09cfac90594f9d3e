/*
 * Describes a project: an id, name, description, deployment hint, type id and a deleted flag,
 * written through setters.
 */
package de.galvevel.ixvinix.repository.dsproject;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DsProject {

	private Long projectId;
	private String projectName;
	private String projectDescription;
	private String deploymentHint;
	private Long projectTypeId;
	/**
	 * Written only through setDeleted; no getter in this class reads it.
	 */
	private boolean deleted;

	public String getProjectName() {
		return projectName;
	}

	public String getProjectDescription() {
		return projectDescription;
	}

	public String getDeploymentHint() {
		return deploymentHint;
	}

	public Long getProjectTypeId() {
		return projectTypeId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectDescription(String projectDescription) {
		this.projectDescription = projectDescription;
	}

	public void setDeploymentHint(String deploymentHint) {
		this.deploymentHint = deploymentHint;
	}

	public void setProjectTypeId(Long projectTypeId) {
		this.projectTypeId = projectTypeId;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The getter is named getId, so without this annotation the JSON property would be called id.
	 * The annotation keeps it as projectId, matching the field and setProjectId.
	 */
	@JsonProperty("projectId")
	public Long getId() {
		return projectId;
	}
}
