/*
 * Asks for a project's elements by project id together with an edit timestamp; both fields have
 * getters only.
 */
package de.galvevel.ixvinix.entity.project;

import java.time.LocalDateTime;

public class ReadProjectElementsByProjectIdRequestPayload {

	private Long projectId;
	private LocalDateTime editTimeStamp;

	public Long getProjectId() {
		return projectId;
	}

	public LocalDateTime getEditTimeStamp() {
		return editTimeStamp;
	}
}
