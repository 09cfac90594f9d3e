/*
 * Models a deployable database object in two parts: an identity (type, schema, name) in
 * DeploymentObject, and a state in DeploymentState with data rows, a version text and the table's
 * columns. Both parts start as fresh objects, so getObject and getCurrent answer non-null until a
 * setter passes null. DsdbConverter re-creates either part when JSON mapping leaves it null.
 */
package de.ixvinix.entity.deployment;

import java.util.List;
import java.util.Map;

/**
 * A deployable database object: what it is ({@link DeploymentObject}) and its current state.
 */
public class DeploymentEntity {

	private DeploymentObject object = new DeploymentObject();
	private DeploymentState current = new DeploymentState();

	public DeploymentObject getObject() {
		return object;
	}

	public void setObject(DeploymentObject object) {
		this.object = object;
	}

	public DeploymentState getCurrent() {
		return current;
	}

	public void setCurrent(DeploymentState current) {
		this.current = current;
	}

	public static class DeploymentObject {

		private String type;
		private String schema;
		/**
		 * DsdbConverter fills this with the artifact name when the Hjson text gives none.
		 */
		private String name;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getSchema() {
			return schema;
		}

		public void setSchema(String schema) {
			this.schema = schema;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class DeploymentState {

		/**
		 * data, version and columns start null; only the outer two fields are pre-created.
		 */
		private List<DeploymentDataEntry> data;
		private String version;
		/** Column name to SQL type of the object's table, in table order. */
		private Map<String, String> columns;

		public List<DeploymentDataEntry> getData() {
			return data;
		}

		public void setData(List<DeploymentDataEntry> data) {
			this.data = data;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public Map<String, String> getColumns() {
			return columns;
		}

		public void setColumns(Map<String, String> columns) {
			this.columns = columns;
		}
	}
}
