/*
 * Holds fixed build metadata: the release version, git tag, commit date and hash, and the Java
 * version and vendor used for the build. Each getter returns its value unchanged, and
 * StatusController copies them into the status page model.
 */
package de.galvevel.ixvinix.server;

import java.io.Serializable;

/**
 * This POJO allows access to version information.
 * 
 */
public class VersionBean implements Serializable {
	private static final long serialVersionUID = 7032731712194155657L;
	
	private String version = "5.2.9";
	private String gitTag = "5.2.9-0-ga4d3adb";
	private static final String DATE = "2026-08-14";
	private static final String HASH = "a4d3adbc29cb7d774e8b025f034566d0536e459f";

	private String buildJavaVersion = "17.0.18";
	private String buildJavaVendor = "Azul Systems, Inc.";
	
	public String getVersion() {
		return version;
	}

	public String getGitTag() {
		return gitTag;
	}

	public String getGitDate() {
		return DATE;
	}

	public String getGitHash() {
		return HASH;
	}

	public String getBuildJavaVersion() {
		return buildJavaVersion;
	}

	public String getBuildJavaVendor() {
		return buildJavaVendor;
	}

}
