/*
 * Holds a name, type and value, all strings and set only by the constructor; the no-argument
 * constructor leaves all three null.
 */
package de.galvevel.ixvinix.entity.variable;

public class Variable {

	private String name;
	private String type;
	private String value;

	public Variable() {
	}

	public Variable(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
