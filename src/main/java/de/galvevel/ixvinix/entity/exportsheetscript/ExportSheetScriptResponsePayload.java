/*
 * Returns a sheet script as a String along with the name of a file encoding as text; both are
 * plain mutable fields that start null.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ExportSheetScriptResponsePayload {

	private String sheetScript;
	private String fileEncoding;

	public String getSheetScript() {
		return sheetScript;
	}

	public void setSheetScript(String sheetScript) {
		this.sheetScript = sheetScript;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}
}
