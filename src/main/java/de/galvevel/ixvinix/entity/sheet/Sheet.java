/*
 * A sheet held as a graph: a list of SheetNode and a list of SheetEdge whose from and to hold node
 * ids, with lookups that scan these lists linearly on each call.
 */
package de.galvevel.ixvinix.entity.sheet;

import java.util.List;
import java.util.Objects;

public class Sheet {

	private Long id;
	private String name;
	private List<SheetNode> nodes;
	private List<SheetEdge> edges;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SheetNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<SheetNode> nodes) {
		this.nodes = nodes;
	}

	public List<SheetEdge> getEdges() {
		return edges;
	}

	public void setEdges(List<SheetEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Returns an empty immutable list when edges is null; the long id is boxed for Objects.equals,
	 * so an edge with a null end never matches.
	 */
	public List<SheetEdge> getEdgesTo(long nodeId) {
		return edges == null ? List.of() : edges.stream().filter(e -> Objects.equals(e.getTo(), nodeId)).toList();
	}

	public List<SheetEdge> getEdgesFrom(long nodeId) {
		return edges == null ? List.of() : edges.stream().filter(e -> Objects.equals(e.getFrom(), nodeId)).toList();
	}

	/**
	 * Returns the first node with that id, or null when nodes is null or nothing matches; a null
	 * nodeId matches a node whose id is null.
	 */
	public SheetNode getNode(Long nodeId) {
		return nodes == null ? null : nodes.stream().filter(n -> Objects.equals(n.getId(), nodeId)).findFirst().orElse(null);
	}
}
