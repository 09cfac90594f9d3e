/*
 * Holds one Sheet to validate; the no-argument constructor leaves it null until setSheet stores
 * one.
 */
package de.galvevel.ixvinix.entity.validate;

import de.galvevel.ixvinix.entity.sheet.Sheet;

public class ValidateRequestPayload {

	private Sheet sheet;

	public ValidateRequestPayload() {
	}

	public ValidateRequestPayload(Sheet sheet) {
		this.sheet = sheet;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
}
