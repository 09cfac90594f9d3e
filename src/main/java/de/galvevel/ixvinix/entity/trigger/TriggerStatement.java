/*
 * One statement of a trigger: its action and trigger name, a database id, a sort position, the
 * statement text, a method and an ignore-errors flag. Fields are set only through the full
 * constructor and have no setters.
 */
package de.galvevel.ixvinix.entity.trigger;

public class TriggerStatement {

	private long actionId;
	private String triggerName;
	/**
	 * Boxed, so it may be null, unlike actionId.
	 */
	private Long databaseId;
	private int sorting;
	private String statement;
	private String method;
	/**
	 * A char flag; the no-argument constructor leaves it as the char zero value.
	 */
	private char ignoreErrors;

	public long getActionId() {
		return actionId;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public Long getDatabaseId() {
		return databaseId;
	}

	public int getSorting() {
		return sorting;
	}

	public String getStatement() {
		return statement;
	}

	public String getMethod() {
		return method;
	}

	public char getIgnoreErrors() {
		return ignoreErrors;
	}

	public TriggerStatement() {
	}

	public TriggerStatement(long actionId, String triggerName, Long databaseId, int sorting, String statement, String method, char ignoreErrors) {
		this.actionId = actionId;
		this.triggerName = triggerName;
		this.databaseId = databaseId;
		this.sorting = sorting;
		this.statement = statement;
		this.method = method;
		this.ignoreErrors = ignoreErrors;
	}
}
