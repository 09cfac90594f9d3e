/*
 * Wraps one DsProject to be saved and has a getter only.
 */
package de.galvevel.ixvinix.entity.project;

import de.galvevel.ixvinix.repository.dsproject.DsProject;

public class SaveProjectRequestPayload {

	private DsProject project;

	public DsProject getProject() {
		return project;
	}
}
