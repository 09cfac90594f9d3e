/*
 * Returns the validation errors of a sheet as a list; the field stays null until set, and the
 * getter hands out the list itself.
 */
package de.galvevel.ixvinix.entity.sheetvalidate;

import java.util.List;

public class SheetValidationResponsePayload {

	private List<SheetValidationError> sheetValidationErrors;

	public List<SheetValidationError> getSheetValidationErrors() {
		return sheetValidationErrors;
	}

	public void setSheetValidationErrors(List<SheetValidationError> sheetValidationErrors) {
		this.sheetValidationErrors = sheetValidationErrors;
	}
}
