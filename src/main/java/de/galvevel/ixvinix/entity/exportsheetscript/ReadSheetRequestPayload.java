/*
 * Carries the id of one sheet to read, boxed so it can be null.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ReadSheetRequestPayload {

	private Long sheetId;

	public Long getSheetId() {
		return sheetId;
	}

	public void setSheetId(Long sheetId) {
		this.sheetId = sheetId;
	}
}
