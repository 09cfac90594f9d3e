/*
 * Holds the list of ValidationObject results; it stays null until setValidationObjects stores a
 * list, which is not copied.
 */
package de.galvevel.ixvinix.entity.validate;

import java.util.List;

public class ValidateResponsePayload {

	private List<ValidationObject> validationObjects;

	public List<ValidationObject> getValidationObjects() {
		return validationObjects;
	}

	public void setValidationObjects(List<ValidationObject> validationObjects) {
		this.validationObjects = validationObjects;
	}
}
