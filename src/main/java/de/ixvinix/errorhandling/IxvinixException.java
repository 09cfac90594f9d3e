/*
 * A checked exception holding an IxvinixError; the cause-taking constructor builds that error from
 * the cause and also keeps the cause as the exception's own cause.
 */
package de.ixvinix.errorhandling;

public class IxvinixException extends Exception {

	private final IxvinixError error;

	public IxvinixException(IxvinixError error) {
		super(error.getMessage());
		this.error = error;
	}

	public IxvinixException(IxvinixErrorID errorId, String source, String operation, String location, Exception cause) {
		super(cause.getMessage(), cause);
		this.error = new IxvinixError(errorId, source, operation, location, cause);
	}

	public IxvinixError getError() {
		return error;
	}
}
