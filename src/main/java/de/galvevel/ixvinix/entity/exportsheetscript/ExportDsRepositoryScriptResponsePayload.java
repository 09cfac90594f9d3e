/*
 * Returns an exported repository script as text together with a file name for it; both fields
 * start null and are filled through setters.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ExportDsRepositoryScriptResponsePayload {

	private String script;
	private String fileName;

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
