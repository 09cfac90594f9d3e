package de.ixvinix.entity;

/**
 * Entity kinds of the usage search; the abbreviation is the one-letter code of the usage views.
 */
public enum DsEntityType {
	/**
	 * Codes are case sensitive: r, b and p differ from R, B and P.
	 */
	CONNECTION("C"), ARTIFACT_FOLDER("r"), FOLDER("F"), SHEET("S"), BATCH_FOLDER("b"), PROJECT_FOLDER("p"), ACTION("A"),
	OBJECT("O"), BATCH("B"), ARTIFACT("R"), PROJECT("P");

	private final String abbreviation;

	DsEntityType(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public String abbreviation() {
		return abbreviation;
	}

	/** Null for null or an unknown code. */
	public static DsEntityType fromAbbreviation(String abbreviation) {
		// The stored code is compared with equals, so a null never matches and null is returned.
		for (DsEntityType t : values())
			if (t.abbreviation.equals(abbreviation))
				return t;
		return null;
	}
}
