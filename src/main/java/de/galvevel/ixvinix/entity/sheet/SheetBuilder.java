/*
 * Reads one sheet, one action with its neighbours, or all sheets of a folder from the repository
 * tables, every query filtered to rows valid at a reference time and not flagged deleted. Nodes
 * are gathered in a LinkedHashMap keyed by id, so they keep query order and a later read of an id
 * replaces the earlier node; edges come from the source and target tables of each action. finish
 * then turns the map into the sheet's lists and, by Format, adds stored attributes and triggers,
 * clears them, or also fills defaults. All SQL runs through query, which appends the validity
 * condition.
 */
package de.galvevel.ixvinix.entity.sheet;

import de.galvevel.ixvinix.utils.ThrowingConsumer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds sheets from the repository as valid at a reference time. A sheet is a diagram group;
 * its nodes are the group's actions and objects, its edges run from a source object to its action
 * and from an action to its target object. Actions and objects share one id space.
 */
public class SheetBuilder {

	public static enum Format {
		/** attributes the repository leaves empty get their defaults */
		FORMAT_EXECUTE,
		/** attributes as stored */
		FORMAT_EXPORT,
		/** nodes with id, type and name only: what a delete needs */
		FORMAT_DELETE
	}

	/**
	 * Two placeholders for the reference time; query binds them after the caller's params. A row
	 * counts when from <= ref < to, so a row whose validity ends exactly at ref is left out.
	 */
	private static final String VALID = " AND sqdv_valid_from_dt <= ? AND sqdv_valid_to_dt > ? AND sqdv_delete_flag = 'N'";

	private static final String ACTION_SQL = "SELECT sqts_action_id, action_name, sqts_diagram_group_id FROM tv_sqts_action WHERE ";

	private static final String OBJECT_SQL = "SELECT sqts_object_id, tab_name, sqts_object_type_id, database_id FROM tv_sqts_object WHERE ";

	/**
	 * Used for every query and never closed here, so the caller owns it.
	 */
	private final Connection connection;

	public SheetBuilder(Connection connection) throws SQLException, IOException {
		this.connection = connection;
	}

	/** The sheet as valid now, or null if there is no such sheet. */
	public Sheet build(long sheetId, Format format) throws SQLException, IOException {
		// One timestamp for all queries, so the whole sheet reflects a single instant rather than
		// drifting across the calls.
		Timestamp now = Timestamp.from(Instant.now());
		Sheet sheet = new Sheet();
		// The callback runs only if the group is valid now; setting the id inside it is how a
		// missing group is detected below.
		query("SELECT sqts_diagram_group_name FROM tv_sqts_diagram_group WHERE sqts_diagram_group_id = ?", now, rs -> {
			sheet.setId(sheetId);
			sheet.setName(rs.getString(1));
		}, sheetId);
		if (sheet.getId() == null) {
			return null;
		}
		Map<Long, SheetNode> nodes = new LinkedHashMap<>();
		List<SheetEdge> edges = new ArrayList<>();
		// Actions first, then objects, each ordered by id, so with distinct ids the node list has
		// all actions before all objects.
		query(ACTION_SQL + "sqts_diagram_group_id = ? ORDER BY sqts_action_id", now, rs -> addAction(nodes, rs), sheetId);
		query(OBJECT_SQL + "sqts_diagram_group_id = ? ORDER BY sqts_object_id", now, rs -> addObject(nodes, rs), sheetId);
		// Iterates over a copy because addEdges may put objects missing from this sheet's own
		// object rows into nodes; iterating the live values view while it grows would throw
		// ConcurrentModificationException.
		for (SheetNode action : new ArrayList<>(nodes.values())) {
			if (action.isAction()) {
				addEdges(nodes, edges, action.getId(), now);
			}
		}
		return finish(sheet, nodes, edges, format, now);
	}

	/** The action with its sources and targets, as valid at refDate, on the action's sheet. */
	public Sheet buildForAction(long actionId, Format format, Timestamp refDate) throws SQLException, IOException {
		Sheet sheet = new Sheet();
		Map<Long, SheetNode> nodes = new LinkedHashMap<>();
		List<SheetEdge> edges = new ArrayList<>();
		// The sheet id comes from the action's diagram group column; with no valid action row the
		// map stays empty and the SQLException below is thrown.
		query(ACTION_SQL + "sqts_action_id = ?", refDate, rs -> {
			addAction(nodes, rs);
			sheet.setId(rs.getLong(3));
		}, actionId);
		if (nodes.isEmpty()) {
			throw new SQLException("Action " + actionId + " not found at " + refDate);
		}
		// If the group is not valid at refDate the name stays null while the id is still set.
		query("SELECT sqts_diagram_group_name FROM tv_sqts_diagram_group WHERE sqts_diagram_group_id = ?", refDate,
				rs -> sheet.setName(rs.getString(1)), sheet.getId());
		// Only this action's edges are read, so the sheet holds the action, its source and target
		// objects, and nothing else.
		addEdges(nodes, edges, actionId, refDate);
		return finish(sheet, nodes, edges, format, refDate);
	}

	/** The sheets of a diagram folder, as exported. */
	public List<Sheet> buildByFolderId(Long folderId) throws SQLException, IOException {
		// Ids are collected first and the sheets built afterwards, so each build's queries run
		// after this result set is closed.
		List<Long> ids = new ArrayList<>();
		query("SELECT sqts_diagram_group_id FROM tv_sqts_diagram_group WHERE sqts_diagram_folder_id = ? ORDER BY sqts_diagram_group_id",
				Timestamp.from(Instant.now()), rs -> ids.add(rs.getLong(1)), folderId);
		List<Sheet> sheets = new ArrayList<>();
		for (Long id : ids) {
			// build takes its own current time, a little later than the id query; a group that
			// stops being valid in between gives a null element.
			sheets.add(build(id, Format.FORMAT_EXPORT));
		}
		return sheets;
	}

	/** Attributes a node lacks or leaves empty get the default of its node type. */
	public Sheet fillDefaultValues(Sheet sheet) throws SQLException, IOException {
		return fillDefaultValues(sheet, Timestamp.from(Instant.now()));
	}

	private Sheet fillDefaultValues(Sheet sheet, Timestamp refDate) throws SQLException {
		// Node type to attribute name to default value; a later row for the same type and name
		// replaces an earlier one.
		Map<String, Map<String, String>> defaults = new HashMap<>();
		// WHERE 1 = 1 gives query a condition for the appended validity AND to follow.
		query("SELECT node_type, attribute_name, default_value FROM tv_sqts_attribute_default WHERE 1 = 1", refDate,
				rs -> defaults.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(rs.getString(2), rs.getString(3)));
		if (sheet.getNodes() != null) {
			for (SheetNode node : sheet.getNodes()) {
				if (node.getAttributes() == null) {
					node.setAttributes(new HashMap<>());
				}
				// Only missing, null or empty-text values are replaced, so stored values win: with
				// default a = 5, attributes {a: ""} become {a: "5"} while {a: "0"} stays. Types
				// without defaults are left as they are.
				defaults.getOrDefault(node.getType(), Map.of()).forEach((name, value) -> {
					Object v = node.getAttributes().get(name);
					if (v == null || v.toString().isEmpty()) {
						node.getAttributes().put(name, value);
					}
				});
			}
		}
		return sheet;
	}

	/** The action's node, the nodes joined to it by an edge, and those edges. */
	public static Sheet getSheetForAction(Sheet sheet, Long actionId) {
		// Static and reads sheet only; the cut shares the SheetNode and SheetEdge objects of
		// sheet, so changes to them show in both.
		Sheet cut = new Sheet();
		cut.setId(sheet.getId());
		cut.setName(sheet.getName());
		// Incoming edges first, then outgoing; a null actionId throws when unboxed for getEdgesTo.
		List<SheetEdge> edges = new ArrayList<>(sheet.getEdgesTo(actionId));
		edges.addAll(sheet.getEdgesFrom(actionId));
		List<SheetNode> nodes = new ArrayList<>();
		// Throws NullPointerException when sheet has no node list or a node id is null.
		for (SheetNode node : sheet.getNodes()) {
			// Example: edges 7->3 and 3->9 with actionId 3 keep nodes 3, 7 and 9 in the sheet's
			// order and drop any other node.
			if (node.getId().equals(actionId) || edges.stream().anyMatch(e -> node.getId().equals(e.getFrom()) || node.getId().equals(e.getTo()))) {
				nodes.add(node);
			}
		}
		cut.setNodes(nodes);
		cut.setEdges(edges);
		return cut;
	}

	private Sheet finish(Sheet sheet, Map<Long, SheetNode> nodes, List<SheetEdge> edges, Format format, Timestamp refDate) throws SQLException {
		// Node list in map insertion order, as described for build.
		sheet.setNodes(new ArrayList<>(nodes.values()));
		sheet.setEdges(edges);
		// The delete format drops edges, attributes and triggers and runs no further queries,
		// leaving id, name and type.
		if (format == Format.FORMAT_DELETE) {
			sheet.setEdges(new ArrayList<>());
			for (SheetNode node : sheet.getNodes()) {
				node.setAttributes(new HashMap<>());
				node.setTrigger(null);
			}
		} else {
			for (SheetNode node : sheet.getNodes()) {
				// Adds to the map addObject already filled, so a stored attribute named
				// objectTypeId or connectionId replaces the column value; stored values arrive as
				// text.
				query("SELECT attribute_name, attribute_value FROM tv_sqts_node_attribute WHERE node_type = ? AND node_id = ?", refDate,
						rs -> node.getAttributes().put(rs.getString(1), rs.getString(2)), node.getType(), node.getId());
				if (node.isAction()) {
					Map<String, String> trigger = new HashMap<>();
					query("SELECT trigger_name, statement_set_name FROM tv_sqts_action_trigger WHERE sqts_action_id = ?", refDate,
							rs -> trigger.put(rs.getString(1), rs.getString(2)), node.getId());
					// An action with no valid trigger rows gets null rather than an empty map.
					node.setTrigger(trigger.isEmpty() ? null : trigger);
				}
			}
			// The export format stops here with stored values only; the execute format also fills
			// defaults at the same refDate.
			if (format == Format.FORMAT_EXECUTE) {
				fillDefaultValues(sheet, refDate);
			}
		}
		return sheet;
	}

	private void addEdges(Map<Long, SheetNode> nodes, List<SheetEdge> edges, long actionId, Timestamp refDate) throws SQLException {
		// The true pass reads tv_sqts_action_source and makes object-to-action edges; the false
		// pass reads tv_sqts_action_target and makes action-to-object edges.
		for (boolean source : new boolean[] { true, false }) {
			// Ids are collected before the object lookups, so no object query runs while this
			// result set is open.
			List<Long> objectIds = new ArrayList<>();
			query("SELECT sqts_object_id FROM tv_sqts_action_" + (source ? "source" : "target") + " WHERE sqts_action_id = ? ORDER BY sqts_object_id",
					refDate, rs -> objectIds.add(rs.getLong(1)), actionId);
			for (Long objectId : objectIds) {
				// An object already in the map is not read again; one not valid at refDate adds no
				// node, but its edge below is still added.
				if (!nodes.containsKey(objectId)) {
					query(OBJECT_SQL + "sqts_object_id = ?", refDate, rs -> addObject(nodes, rs), objectId);
				}
				SheetEdge edge = new SheetEdge();
				edge.setFrom(source ? objectId : actionId);
				edge.setTo(source ? actionId : objectId);
				edges.add(edge);
			}
		}
	}

	private static void addAction(Map<Long, SheetNode> nodes, ResultSet rs) throws SQLException {
		node(nodes, rs.getLong(1), rs.getString(2), "ACTION");
	}

	private static void addObject(Map<Long, SheetNode> nodes, ResultSet rs) throws SQLException {
		SheetNode node = node(nodes, rs.getLong(1), rs.getString(2), "OBJECT");
		// The getObject check keeps SQL NULL as null, since getLong returns 0 for it.
		node.getAttributes().put("objectTypeId", rs.getObject(3) == null ? null : rs.getLong(3));
		node.getAttributes().put("connectionId", rs.getObject(4) == null ? null : rs.getLong(4));
	}

	/**
	 * Replaces any node already stored under id and returns the new one, whose attribute map
	 * starts empty as SheetNode sets it.
	 */
	private static SheetNode node(Map<Long, SheetNode> nodes, long id, String name, String type) {
		SheetNode node = new SheetNode();
		node.setId(id);
		node.setName(name);
		node.setType(type);
		nodes.put(id, node);
		return node;
	}

	/** Runs sql with the validity condition at refDate appended, params first. */
	private void query(String sql, Timestamp refDate, ThrowingConsumer<ResultSet, SQLException> row, Object... params) throws SQLException {
		// Example: "... WHERE x = ? ORDER BY id" becomes "... WHERE x = ?" + VALID + " ORDER BY
		// id", so the validity condition lands before the ordering.
		String order = "";
		int o = sql.indexOf(" ORDER BY ");
		if (o > 0) {
			order = sql.substring(o);
			sql = sql.substring(0, o);
		}
		try (PreparedStatement ps = connection.prepareStatement(sql + VALID + order)) {
			int i = 0;
			for (Object p : params) {
				// Params bind from index 1 upward and the two refDate bindings take the next
				// indexes, e.g. one param gives indexes 1, 2 and 3.
				ps.setObject(++i, p);
			}
			ps.setTimestamp(++i, refDate);
			ps.setTimestamp(++i, refDate);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					row.accept(rs);
				}
			}
		}
	}
}
