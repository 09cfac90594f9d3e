/*
 * A read-only statistic: a name, a numeric value that may be null, a text value and a server id
 * that defaults to 0.
 */
package de.galvevel.ixvinix.modules;

public class ixvinixStatistic {

	private String name;
	private Long value;
	private String valueString;
	private long serverId;

	public String getName() {
		return name;
	}

	public Long getValue() {
		return value;
	}

	public String getValueString() {
		return valueString;
	}

	public long getServerId() {
		return serverId;
	}
}
