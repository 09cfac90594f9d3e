/*
 * Gathers a repository export: a version string plus the transformation, artifact and connection
 * data. Each part can be set and stays null until it is.
 */
package de.galvevel.ixvinix.repository;

import de.galvevel.ixvinix.repository.dsartifact.DsArtifactData;
import de.galvevel.ixvinix.repository.dsconnection.DsConnectionData;
import de.galvevel.ixvinix.repository.dstransformation.DsTransformationData;

public class DsRepository {

	/**
	 * Kept as free text; nothing in this class checks or compares it.
	 */
	private String version;
	private DsTransformationData transformationData;
	/**
	 * The field and getter both use dsArtifactData, so JSON maps this part under that name, unlike
	 * the shorter names of the other two parts.
	 */
	private DsArtifactData dsArtifactData;
	private DsConnectionData connectionData;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public DsTransformationData getTransformationData() {
		return transformationData;
	}

	public void setTransformationData(DsTransformationData transformationData) {
		this.transformationData = transformationData;
	}

	public DsArtifactData getDsArtifactData() {
		return dsArtifactData;
	}

	public void setDsArtifactData(DsArtifactData dsArtifactData) {
		this.dsArtifactData = dsArtifactData;
	}

	public DsConnectionData getConnectionData() {
		return connectionData;
	}

	public void setConnectionData(DsConnectionData connectionData) {
		this.connectionData = connectionData;
	}
}
