package de.ixvinix.entity.deployment;

import java.io.IOException;

public class DsdbConverter {

	public static DeploymentEntity convertDsdb(String content, String artifactName) throws IOException {
		throw new UnsupportedOperationException();
	}
}
