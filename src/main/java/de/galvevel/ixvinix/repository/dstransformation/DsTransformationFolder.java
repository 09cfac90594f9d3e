/*
 * One transformation folder: its id, name, an order value held as a string, and the id of its
 * parent folder.
 */
package de.galvevel.ixvinix.repository.dstransformation;

public class DsTransformationFolder {

	private Long diagramFolderId;
	private String diagramFolderName;
	private String diagramFolderOrder;
	/**
	 * Refers to another folder's diagramFolderId; nothing in this class checks that the folder
	 * exists, and the Long may be null.
	 */
	private Long parentDiagramFolderId;

	public Long getDiagramFolderId() {
		return diagramFolderId;
	}

	public void setDiagramFolderId(Long diagramFolderId) {
		this.diagramFolderId = diagramFolderId;
	}

	public String getDiagramFolderName() {
		return diagramFolderName;
	}

	public void setDiagramFolderName(String diagramFolderName) {
		this.diagramFolderName = diagramFolderName;
	}

	public String getDiagramFolderOrder() {
		return diagramFolderOrder;
	}

	public void setDiagramFolderOrder(String diagramFolderOrder) {
		this.diagramFolderOrder = diagramFolderOrder;
	}

	public Long getParentDiagramFolderId() {
		return parentDiagramFolderId;
	}

	public void setParentDiagramFolderId(Long parentDiagramFolderId) {
		this.parentDiagramFolderId = parentDiagramFolderId;
	}
}
