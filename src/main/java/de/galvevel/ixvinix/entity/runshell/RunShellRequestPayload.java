/*
 * Carries a shell command text and a timeout in seconds that may be null.
 */
package de.galvevel.ixvinix.entity.runshell;

public class RunShellRequestPayload {

	private String command;
	private Integer timeoutInSeconds;

	public String getCommand() {
		return command;
	}

	public Integer getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
}
