/*
 * Wraps one TreeElement to be saved, exposed through a getter only.
 */
package de.galvevel.ixvinix.entity.artifact;

import de.ixvinix.entity.tree.TreeElement;

public class SaveTreeElementRequestPayload {

	private TreeElement treeElement;

	public TreeElement getTreeElement() {
		return treeElement;
	}
}
