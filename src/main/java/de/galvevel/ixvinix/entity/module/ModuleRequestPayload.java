/*
 * Wraps one Sheet; the no-argument constructor leaves it null until setSheet is called, while the
 * other constructor sets it at once.
 */
package de.galvevel.ixvinix.entity.module;

import de.galvevel.ixvinix.entity.sheet.Sheet;

public class ModuleRequestPayload {

	private Sheet sheet;

	public ModuleRequestPayload() {
	}

	public ModuleRequestPayload(Sheet sheet) {
		this.sheet = sheet;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
}
