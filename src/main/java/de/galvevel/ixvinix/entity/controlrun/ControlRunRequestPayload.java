/*
 * Carries a control command text, an id and a user name, all read through getters only.
 */
package de.galvevel.ixvinix.entity.controlrun;

public class ControlRunRequestPayload {

	private String controlCommand;
	private Long id;
	private String user;

	public String getControlCommand() {
		return controlCommand;
	}

	public Long getId() {
		return id;
	}

	public String getUser() {
		return user;
	}
}
