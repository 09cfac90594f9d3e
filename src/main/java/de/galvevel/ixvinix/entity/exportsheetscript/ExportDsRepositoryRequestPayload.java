/*
 * Holds the options of a repository export: whether content is included, and the root folder given
 * by id and by name, all changeable through setters.
 */
package de.galvevel.ixvinix.entity.exportsheetscript;

public class ExportDsRepositoryRequestPayload {

	/**
	 * Primitive, so it is false when never set.
	 */
	private boolean withContent;
	private Long rootFolderId;
	private String rootFolderName;

	public boolean getWithContent() {
		return withContent;
	}

	public void setWithContent(boolean withContent) {
		this.withContent = withContent;
	}

	public Long getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolderId(Long rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	public String getRootFolderName() {
		return rootFolderName;
	}

	public void setRootFolderName(String rootFolderName) {
		this.rootFolderName = rootFolderName;
	}
}
