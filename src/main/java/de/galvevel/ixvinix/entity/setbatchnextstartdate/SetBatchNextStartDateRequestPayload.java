/*
 * Carries the id of one batch, read through a getter only.
 */
package de.galvevel.ixvinix.entity.setbatchnextstartdate;

public class SetBatchNextStartDateRequestPayload {

	private Long batchId;

	public Long getBatchId() {
		return batchId;
	}
}
