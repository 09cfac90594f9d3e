/*
 * Holds the transformation folders and the sheets of a repository export. Both lists are null
 * until set and are stored without copying.
 */
package de.galvevel.ixvinix.repository.dstransformation;

import de.galvevel.ixvinix.entity.sheet.Sheet;
import java.util.List;

public class DsTransformationData {

	private List<DsTransformationFolder> transformationFolders;
	private List<Sheet> sheets;

	public List<DsTransformationFolder> getTransformationFolders() {
		return transformationFolders;
	}

	public void setTransformationFolders(List<DsTransformationFolder> transformationFolders) {
		this.transformationFolders = transformationFolders;
	}

	public List<Sheet> getSheets() {
		return sheets;
	}

	public void setSheets(List<Sheet> sheets) {
		this.sheets = sheets;
	}
}
