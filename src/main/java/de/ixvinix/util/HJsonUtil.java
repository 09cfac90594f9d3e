package de.ixvinix.util;

import java.io.IOException;

import org.hjson.JsonValue;
import org.hjson.Stringify;

import de.galvevel.ixvinix.json.JsonMapper;
import de.ixvinix.entity.deployment.DeploymentEntity;

public class HJsonUtil {

	/** Writes the entity as the Hjson text that {@link de.ixvinix.entity.deployment.DsdbConverter#convertDsdb} reads. */
	public static String write(DeploymentEntity deploymentEntity) throws IOException {
		// Goes through JSON text: Jackson writes the entity, then the Hjson library prints it
		// again in Hjson form.
		return JsonValue.readJSON(JsonMapper.toJson(deploymentEntity)).toString(Stringify.HJSON);
	}
}
