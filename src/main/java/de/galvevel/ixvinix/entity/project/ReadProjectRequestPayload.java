/*
 * Asks for one project by id with a LocalDateTime timestamp, both read through getters.
 */
package de.galvevel.ixvinix.entity.project;

import java.time.LocalDateTime;

public class ReadProjectRequestPayload {

	private Long projectId;
	private LocalDateTime timeStamp;

	public Long getProjectId() {
		return projectId;
	}

	public LocalDateTime getTimeStamp() {
		return timeStamp;
	}
}
