package de.ixvinix.entity.deployment.context;

import de.ixvinix.entity.tree.Folder;

/**
 * Names the deployment instance and the element (type, id, name) that deployment events are about.
 */
public class DeploymentContext {

	private Long deploymentInstanceId;
	private String elementType;
	private Long elementId;
	private String elementName;

	/** A context of the same deployment instance for the folder, element type "F". */
	public static DeploymentContext copyForElement(DeploymentContext context, Folder folder) {
		// Only the instance id is carried over; type, id and name all come from the folder, so the
		// source context's element is dropped.
		DeploymentContext c = new DeploymentContext();
		c.deploymentInstanceId = context.deploymentInstanceId;
		c.elementType = "F";
		// folder must be non-null; a null id or name is copied as it is.
		c.elementId = folder.getId();
		c.elementName = folder.getName();
		return c;
	}

	public Long getDeploymentInstanceId() {
		return deploymentInstanceId;
	}

	public void setDeploymentInstanceId(Long deploymentInstanceId) {
		this.deploymentInstanceId = deploymentInstanceId;
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public Long getElementId() {
		return elementId;
	}

	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
}
