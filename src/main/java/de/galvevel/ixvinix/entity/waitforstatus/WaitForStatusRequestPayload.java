package de.galvevel.ixvinix.entity.waitforstatus;

public class WaitForStatusRequestPayload {

	private Character entityType;
	private Long entityId;
	private String status;
	private Integer timeoutInSeconds;

	public Character getEntityType() {
		return entityType;
	}

	public Long getEntityId() {
		return entityId;
	}

	public String getStatus() {
		return status;
	}

	public Integer getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
}
