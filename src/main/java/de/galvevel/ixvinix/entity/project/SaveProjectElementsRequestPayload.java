/*
 * Carries a project id with the list of ProjectElement objects to save for it; the getter hands
 * out the stored list itself, not a copy.
 */
package de.galvevel.ixvinix.entity.project;

import de.galvevel.ixvinix.repository.dsproject.ProjectElement;
import java.util.List;

public class SaveProjectElementsRequestPayload {

	private Long projectId;
	private List<ProjectElement> projectElements;

	public Long getProjectId() {
		return projectId;
	}

	public List<ProjectElement> getProjectElements() {
		return projectElements;
	}
}
