/*
 * Asks for an artifact by id together with an edit timestamp, a LocalDateTime without time zone;
 * both fields have getters only.
 */
package de.galvevel.ixvinix.entity.editinfo;

import java.time.LocalDateTime;

public class ArtifactByEditInfoRequestPayload {

	private Long artifactId;
	private LocalDateTime editTimeStamp;

	public Long getArtifactId() {
		return artifactId;
	}

	public LocalDateTime getEditTimeStamp() {
		return editTimeStamp;
	}
}
