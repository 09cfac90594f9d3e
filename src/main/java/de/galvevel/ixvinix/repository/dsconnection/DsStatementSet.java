/*
 * One statement entry: the name of its statement set, an order value, a method, an ignore-errors
 * flag, the statement text and a description, all settable.
 */
package de.galvevel.ixvinix.repository.dsconnection;

public class DsStatementSet {

	private String statementSetName;
	/**
	 * A Long, so it may be null, unlike ignoreErrors.
	 */
	private Long sorting;
	private String method;
	private char ignoreErrors;
	private String statement;
	private String description;

	/**
	 * Leaves the strings and sorting null for the setters to fill.
	 */
	public DsStatementSet() {
	}

	public DsStatementSet(String statementSetName, Long sorting, String method, char ignoreErrors, String statement, String description) {
		this.statementSetName = statementSetName;
		this.sorting = sorting;
		this.method = method;
		this.ignoreErrors = ignoreErrors;
		this.statement = statement;
		this.description = description;
	}

	public String getStatementSetName() {
		return statementSetName;
	}

	public void setStatementSetName(String statementSetName) {
		this.statementSetName = statementSetName;
	}

	public Long getSorting() {
		return sorting;
	}

	public void setSorting(Long sorting) {
		this.sorting = sorting;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public char getIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(char ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
