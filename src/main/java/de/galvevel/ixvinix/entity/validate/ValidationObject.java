/*
 * Describes one object in two forms, a statement side and a model side, each with a database id,
 * owner, name and type. The common getters and matches take the statement value where it is not
 * null and the model value otherwise, so either side alone is enough to identify the object.
 * normalized and matches work on the same fields: owners and names. The two common getters carry
 * @JsonIgnore, so JSON output holds only the stored fields.
 */
package de.galvevel.ixvinix.entity.validate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.Objects;

public class ValidationObject {

	/**
	 * Statement-side fields; where one is not null, it wins over its model-side counterpart in the
	 * common getters and in matches.
	 */
	private Long statementDatabaseId;
	private String statementObjectOwner;
	private String statementObjectName;
	private String statementObjectType;
	private String statementSchemaVariable;
	private Boolean statementCannotValidate;
	/**
	 * Model-side fields, used only where the matching statement field is null.
	 */
	private Long modelDatabaseId;
	private String modelObjectOwner;
	private String modelObjectName;
	private String modelObjectType;

	public Long getStatementDatabaseId() {
		return statementDatabaseId;
	}

	public void setStatementDatabaseId(Long statementDatabaseId) {
		this.statementDatabaseId = statementDatabaseId;
	}

	public String getStatementObjectOwner() {
		return statementObjectOwner;
	}

	public void setStatementObjectOwner(String statementObjectOwner) {
		this.statementObjectOwner = statementObjectOwner;
	}

	public String getStatementObjectName() {
		return statementObjectName;
	}

	public void setStatementObjectName(String statementObjectName) {
		this.statementObjectName = statementObjectName;
	}

	public String getStatementObjectType() {
		return statementObjectType;
	}

	public void setStatementObjectType(String statementObjectType) {
		this.statementObjectType = statementObjectType;
	}

	public String getStatementSchemaVariable() {
		return statementSchemaVariable;
	}

	public void setStatementSchemaVariable(String statementSchemaVariable) {
		this.statementSchemaVariable = statementSchemaVariable;
	}

	public Boolean getStatementCannotValidate() {
		return statementCannotValidate;
	}

	public void setStatementCannotValidate(Boolean statementCannotValidate) {
		this.statementCannotValidate = statementCannotValidate;
	}

	public Long getModelDatabaseId() {
		return modelDatabaseId;
	}

	public void setModelDatabaseId(Long modelDatabaseId) {
		this.modelDatabaseId = modelDatabaseId;
	}

	public String getModelObjectOwner() {
		return modelObjectOwner;
	}

	public void setModelObjectOwner(String modelObjectOwner) {
		this.modelObjectOwner = modelObjectOwner;
	}

	public String getModelObjectName() {
		return modelObjectName;
	}

	public void setModelObjectName(String modelObjectName) {
		this.modelObjectName = modelObjectName;
	}

	public String getModelObjectType() {
		return modelObjectType;
	}

	public void setModelObjectType(String modelObjectType) {
		this.modelObjectType = modelObjectType;
	}


	@JsonIgnore
	public Long getCommonDatabaseId() {
		// Example: a null statement id with model id 7 gives 7, and statement id 3 gives 3
		// whatever the model id is. If both are null, the result is null.
		return statementDatabaseId != null ? statementDatabaseId : modelDatabaseId;
	}

	@JsonIgnore
	public String getCommonObjectOwner() {
		// Only null falls back: an empty or blank statement owner is returned as it is, and the
		// model owner is not used.
		return statementObjectOwner != null ? statementObjectOwner : modelObjectOwner;
	}

	/**
	 * A copy whose owners and names are trimmed and upper-cased.
	 */
	public ValidationObject normalized() {
		ValidationObject vo = new ValidationObject();
		vo.statementDatabaseId = statementDatabaseId;
		vo.statementObjectOwner = norm(statementObjectOwner);
		vo.statementObjectName = norm(statementObjectName);
		// Type, schema variable and the cannot-validate flag are copied unchanged; only owners and
		// names pass through norm.
		vo.statementObjectType = statementObjectType;
		vo.statementSchemaVariable = statementSchemaVariable;
		vo.statementCannotValidate = statementCannotValidate;
		vo.modelDatabaseId = modelDatabaseId;
		vo.modelObjectOwner = norm(modelObjectOwner);
		vo.modelObjectName = norm(modelObjectName);
		vo.modelObjectType = modelObjectType;
		return vo;
	}

	/**
	 * Same database, owner and object name, each side taking its statement value where it has one
	 * and its model value otherwise; owner and name compare case-insensitively.
	 */
	public boolean matches(ValidationObject other) {
		// Database ids must be equal, and two null ids count as equal. Owner and name go through
		// same, so " emp " matches "EMP". A null other gives false.
		return other != null && Objects.equals(getCommonDatabaseId(), other.getCommonDatabaseId())
				&& same(getCommonObjectOwner(), other.getCommonObjectOwner())
				&& same(statementObjectName != null ? statementObjectName : modelObjectName,
						other.statementObjectName != null ? other.statementObjectName : other.modelObjectName);
	}

	private static String norm(String s) {
		// Null stays null; the no-argument toUpperCase uses the JVM default locale.
		return s == null ? null : s.trim().toUpperCase();
	}

	private static boolean same(String a, String b) {
		// Two nulls are the same, but a null and a non-null are not. Otherwise the trimmed values
		// compare ignoring case.
		return a == null ? b == null : b != null && a.trim().equalsIgnoreCase(b.trim());
	}
}
