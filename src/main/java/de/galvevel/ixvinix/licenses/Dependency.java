/*
 * Holds one third-party library as ThirdPartyLibraries.toDependency fills it: name, Maven
 * coordinates, license text and URL, all settable strings.
 */
package de.galvevel.ixvinix.licenses;

public class Dependency {

	private String name;
	private String groupId;
	private String artifactId;
	private String version;
	/**
	 * toDependency sets this to all of a line's licenses joined with " / ", or to an empty string
	 * when the line names none.
	 */
	private String license;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
