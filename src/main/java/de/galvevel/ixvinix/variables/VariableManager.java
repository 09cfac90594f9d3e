package de.galvevel.ixvinix.variables;

import de.galvevel.ixvinix.entity.variable.Variable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class VariableManager {

	public VariableManager() {
	}

	public VariableManager(VariableManager parent) {
		throw new UnsupportedOperationException();
	}

	public void readVariables(Connection conn, Long batchInstanceId) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public void addVariable(Variable variable) {
		throw new UnsupportedOperationException();
	}

	public List<Variable> allVisibleVariables() {
		throw new UnsupportedOperationException();
	}
}
