/*
 * Asks for the script of one transformation folder by id, with a flag saying whether the folder's
 * content is included.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ExportTransformationFolderScriptRequestPayload {

	private Long transformationFolderId;
	/**
	 * Primitive, so it is false when never set.
	 */
	private boolean withContent;

	public Long getTransformationFolderId() {
		return transformationFolderId;
	}

	public void setTransformationFolderId(Long transformationFolderId) {
		this.transformationFolderId = transformationFolderId;
	}

	public boolean getWithContent() {
		return withContent;
	}

	public void setWithContent(boolean withContent) {
		this.withContent = withContent;
	}
}
