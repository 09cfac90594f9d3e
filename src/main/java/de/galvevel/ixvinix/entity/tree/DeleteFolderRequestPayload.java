/*
 * Carries the id of one folder to delete, read through a getter only.
 */
package de.galvevel.ixvinix.entity.tree;

public class DeleteFolderRequestPayload {

	private Long folderId;

	public Long getFolderId() {
		return folderId;
	}
}
