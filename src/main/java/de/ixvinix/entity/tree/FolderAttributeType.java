/*
 * Two named Long ids for folder attribute types, 1L and 2L.
 */
package de.ixvinix.entity.tree;

public class FolderAttributeType {

	public static final Long ATTRIBUTE_TYPE_CONNECTION_ID = 1L;
	public static final Long ATTRIBUTE_TYPE_SCHEMA_ID = 2L;
}
