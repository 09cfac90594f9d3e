/*
 * Names what to export as a sheet script, by folder id and by sheet id; either may stay null, as
 * both are boxed Longs.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ExportSheetScriptRequestPayload {

	private Long folderId;
	private Long sheetId;

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getSheetId() {
		return sheetId;
	}

	public void setSheetId(Long sheetId) {
		this.sheetId = sheetId;
	}
}
