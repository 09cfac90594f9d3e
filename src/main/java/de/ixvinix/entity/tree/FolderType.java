/*
 * One named Long id, ARTIFACTS_ID, equal to 1L.
 */
package de.ixvinix.entity.tree;

public class FolderType {

	public static final Long ARTIFACTS_ID = 1L;
}
