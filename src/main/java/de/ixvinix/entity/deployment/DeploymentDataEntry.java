package de.ixvinix.entity.deployment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One data row to write into the object it names, as column name to value.
 */
public class DeploymentDataEntry {

	private DeploymentEntity.DeploymentObject object = new DeploymentEntity.DeploymentObject();
	/**
	 * LinkedHashMap iterates in insertion order, so columns stay in the order they were put in;
	 * setValues can replace it with any map.
	 */
	private Map<String, Object> values = new LinkedHashMap<>();

	public DeploymentEntity.DeploymentObject getObject() {
		return object;
	}

	public void setObject(DeploymentEntity.DeploymentObject object) {
		this.object = object;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
}
