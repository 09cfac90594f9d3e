package de.ixvinix.util;

import java.io.IOException;

import de.ixvinix.entity.deployment.DeploymentEntity;

public class HJsonUtil {

	public static String write(DeploymentEntity deploymentEntity) throws IOException {
		throw new UnsupportedOperationException();
	}
}
