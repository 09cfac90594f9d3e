/*
 * Collects the result of a shell run: standard output and standard error as text, an error code,
 * and whether the process was killed.
 */
package de.galvevel.ixvinix.entity.runshell;

public class RunShellResponsePayload {

	private String stdOut;
	private String stdError;
	/**
	 * Primitive int, so it is 0 when never set.
	 */
	private int errorCode;
	private boolean wasKilled;

	public String getStdOut() {
		return stdOut;
	}

	public String getStdError() {
		return stdError;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Bean tools map an is-prefixed getter like this one to a property named wasKilled.
	 */
	public boolean isWasKilled() {
		return wasKilled;
	}

	public void setStdOut(String stdOut) {
		this.stdOut = stdOut;
	}

	public void setStdError(String stdError) {
		this.stdError = stdError;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setWasKilled(boolean wasKilled) {
		this.wasKilled = wasKilled;
	}
}
