package de.ixvinix.entity.deployment;

import java.io.IOException;

import org.hjson.JsonValue;
import org.hjson.ParseException;

import de.galvevel.ixvinix.json.JsonMapper;

/**
 * Reads the Hjson text of a DSDB artifact into a {@link DeploymentEntity}; {@link de.ixvinix.util.HJsonUtil#write}
 * writes it back.
 */
public class DsdbConverter {

	/**
	 * @param content      the Hjson text of the artifact
	 * @param artifactName the artifact's name, taken as the object's name when the text names none
	 * @throws IOException text that is no Hjson or does not fit the entity
	 */
	public static DeploymentEntity convertDsdb(String content, String artifactName) throws IOException {
		String json;
		try {
			// Hjson is parsed and printed back as plain JSON, so the Jackson mapper can bind it.
			json = JsonValue.readHjson(content).toString();
		} catch (ParseException e) {
			// Only Hjson syntax errors are wrapped here; Jackson binding errors from readValue
			// pass on as their own IOException subtype.
			throw new IOException("DSDB artifact " + artifactName + " is no valid Hjson: " + e.getMessage(), e);
		}
		DeploymentEntity deploymentEntity = JsonMapper.getMapper().readValue(json, DeploymentEntity.class);
		// These fill-ins give callers a non-null object and current even when the text sets them
		// to null.
		if (deploymentEntity.getObject() == null)
			deploymentEntity.setObject(new DeploymentEntity.DeploymentObject());
		if (deploymentEntity.getCurrent() == null)
			deploymentEntity.setCurrent(new DeploymentEntity.DeploymentState());
		// A name given in the text wins over the artifact name.
		if (deploymentEntity.getObject().getName() == null)
			deploymentEntity.getObject().setName(artifactName);
		return deploymentEntity;
	}
}
