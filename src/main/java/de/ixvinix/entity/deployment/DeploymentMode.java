/*
 * Two deployment modes, DRY_RUN and DEPLOY, with no fields or methods.
 */
package de.ixvinix.entity.deployment;

public enum DeploymentMode {
	DRY_RUN, DEPLOY
}
