/*
 * A directed edge held as two node ids; SheetBuilder sets from to the source node and to to the
 * target node.
 */
package de.galvevel.ixvinix.entity.sheet;

public class SheetEdge {

	private Long from;
	private Long to;

	public Long getFrom() {
		return from;
	}

	public void setFrom(Long from) {
		this.from = from;
	}

	public Long getTo() {
		return to;
	}

	public void setTo(Long to) {
		this.to = to;
	}
}
