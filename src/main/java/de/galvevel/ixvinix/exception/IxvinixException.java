/*
 * A checked exception carrying only a message, with no cause.
 */
package de.galvevel.ixvinix.exception;

public class IxvinixException extends Exception {

	public IxvinixException(String message) {
		super(message);
	}
}
