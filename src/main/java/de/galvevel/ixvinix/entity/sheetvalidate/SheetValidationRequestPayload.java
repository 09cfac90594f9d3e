/*
 * Carries the id of the sheet to validate, boxed so it can be null.
 */
package de.galvevel.ixvinix.entity.sheetvalidate;

public class SheetValidationRequestPayload {

	private Long sheetId;

	public Long getSheetId() {
		return sheetId;
	}

	public void setSheetId(Long sheetId) {
		this.sheetId = sheetId;
	}
}
