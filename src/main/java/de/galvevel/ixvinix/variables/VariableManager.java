package de.galvevel.ixvinix.variables;

import de.galvevel.ixvinix.entity.variable.Variable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer of variables. A lookup that finds no variable of that name in this layer falls
 * through to the parent layer, so an inner layer overrides the outer ones.
 */
public class VariableManager {

	/**
	 * Null for the outermost layer.
	 */
	private final VariableManager parent;

	/**
	 * Keeps the order of first addition. A replaced name keeps its place.
	 */
	private final Map<String, Variable> variables = new LinkedHashMap<>();

	public VariableManager() {
		this(null);
	}

	public VariableManager(VariableManager parent) {
		this.parent = parent;
	}

	/**
	 * Adds the variables of a batch instance: batch_instance_id if the instance exists, then the
	 * rows of sqts_batch_instance_variable. A null id adds nothing.
	 */
	public void readVariables(Connection conn, Long batchInstanceId) throws SQLException {
		if (batchInstanceId == null) {
			return;
		}
		// batch_instance_id is only added when the instance row exists. The variable rows below
		// are read in either case.
		try (PreparedStatement ps = conn.prepareStatement("SELECT sqts_batch_instance_id FROM sqts_batch_instance WHERE sqts_batch_instance_id = ?")) {
			ps.setLong(1, batchInstanceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					addVariable(new Variable("batch_instance_id", "LONG", Long.toString(batchInstanceId)));
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT variable_name, variable_type, variable_value FROM sqts_batch_instance_variable "
				+ "WHERE sqts_batch_instance_id = ? ORDER BY variable_name")) {
			ps.setLong(1, batchInstanceId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A null type is taken as "STRING". A row named batch_instance_id is added
					// later and so replaces the one above.
					addVariable(new Variable(rs.getString(1), rs.getString(2) == null ? "STRING" : rs.getString(2), rs.getString(3)));
				}
			}
		}
	}

	/** A variable of the same name in this layer is replaced. */
	public void addVariable(Variable variable) {
		variables.put(variable.getName(), variable);
	}

	/**
	 * Each name once, outer layers first; where a name is in several layers the innermost
	 * variable is listed, at the place of the outermost.
	 */
	public List<Variable> allVisibleVariables() {
		Map<String, Variable> all = new LinkedHashMap<>();
		collect(all);
		return new ArrayList<>(all.values());
	}

	private void collect(Map<String, Variable> all) {
		if (parent != null) {
			parent.collect(all);
		}
		// putAll replaces an outer value, but the map keeps the name at the place of its first
		// insertion.
		all.putAll(variables);
	}
}
