/*
 * Links a database type id and a trigger name to a statement set, referring to it by name as in
 * DsStatementSet.statementSetName. Nothing here checks that the set exists.
 */
package de.galvevel.ixvinix.repository.dsconnection;

public class DsConnectionTypeTrigger {

	private Long databaseTypeId;
	private String triggerName;
	private String statementSetName;

	/**
	 * Leaves all three fields null for the setters to fill.
	 */
	public DsConnectionTypeTrigger() {
	}

	public DsConnectionTypeTrigger(Long databaseTypeId, String triggerName, String statementSetName) {
		this.databaseTypeId = databaseTypeId;
		this.triggerName = triggerName;
		this.statementSetName = statementSetName;
	}

	public Long getDatabaseTypeId() {
		return databaseTypeId;
	}

	public void setDatabaseTypeId(Long databaseTypeId) {
		this.databaseTypeId = databaseTypeId;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getStatementSetName() {
		return statementSetName;
	}

	public void setStatementSetName(String statementSetName) {
		this.statementSetName = statementSetName;
	}
}
