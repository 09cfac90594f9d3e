/*
 * Pairs statement sets with per-database-type triggers. Both lists stay null until set, and each
 * trigger refers to a statement set only by its name.
 */
package de.galvevel.ixvinix.repository.dsconnection;

import java.util.List;

public class DsConnectionData {

	private List<DsStatementSet> statementSets;
	private List<DsConnectionTypeTrigger> connectionTypeTriggers;

	public List<DsStatementSet> getStatementSets() {
		return statementSets;
	}

	public void setStatementSets(List<DsStatementSet> statementSets) {
		this.statementSets = statementSets;
	}

	public List<DsConnectionTypeTrigger> getConnectionTypeTriggers() {
		return connectionTypeTriggers;
	}

	public void setConnectionTypeTriggers(List<DsConnectionTypeTrigger> connectionTypeTriggers) {
		this.connectionTypeTriggers = connectionTypeTriggers;
	}
}
