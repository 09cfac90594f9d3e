/*
 * A read-only request naming an entity by a one-character type and an id, together with a status
 * and a timeout in seconds. The timeout may be null; the id defaults to 0.
 */
package de.galvevel.ixvinix.entity.waitforstatus;

public class WaitForStatusRequestPayload {

	private Character entityType;
	private long entityId;
	private String status;
	private Integer timeoutInSeconds;

	public Character getEntityType() {
		return entityType;
	}

	public long getEntityId() {
		return entityId;
	}

	public String getStatus() {
		return status;
	}

	public Integer getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
}
