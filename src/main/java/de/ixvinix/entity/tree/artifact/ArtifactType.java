/*
 * Describes an artifact type: id, name, a binary flag and a content type text. TYPE_DSDB_ID (1L)
 * and TYPE_XLSX_ID (2L) name two known artifactTypeId values.
 */
package de.ixvinix.entity.tree.artifact;

public class ArtifactType {

	public static final Long TYPE_DSDB_ID = 1L;
	public static final Long TYPE_XLSX_ID = 2L;

	private Long artifactTypeId;
	private String artifactTypeName;
	/**
	 * A Boolean object rather than a primitive, so it stays null when unset, unlike Artifact's
	 * deleted flag.
	 */
	private Boolean artifactIsBinary;
	private String artifactContentType;

	public Long getArtifactTypeId() {
		return artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}

	public String getArtifactTypeName() {
		return artifactTypeName;
	}

	public void setArtifactTypeName(String artifactTypeName) {
		this.artifactTypeName = artifactTypeName;
	}

	public Boolean getArtifactIsBinary() {
		return artifactIsBinary;
	}

	public void setArtifactIsBinary(Boolean artifactIsBinary) {
		this.artifactIsBinary = artifactIsBinary;
	}

	public String getArtifactContentType() {
		return artifactContentType;
	}

	public void setArtifactContentType(String artifactContentType) {
		this.artifactContentType = artifactContentType;
	}
}
