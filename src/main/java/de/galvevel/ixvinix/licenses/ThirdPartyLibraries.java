/*
 * Reads the library list from a classpath resource into Dependency objects, one for each line that
 * matches LINE; any line that does not match is skipped. A missing resource or a read error is
 * logged, and the method returns the list gathered so far, which may be empty.
 */
package de.galvevel.ixvinix.licenses;

import de.galvevel.ixvinix.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The third-party libraries the build lists: license-maven-plugin's add-third-party writes
 * THIRD-PARTY.txt onto the classpath, one line per library:
 * (license) (license) name (groupId:artifactId:version - url)
 */
public class ThirdPartyLibraries {

	private static final String CLASS = ThirdPartyLibraries.class.getName();
	private static final String THIRD_PARTY = "/THIRD-PARTY.txt";
	/**
	 * Group 1 holds the licenses and the name. Groups 2 and 3 hold the group id and artifact id,
	 * which contain no colon, parenthesis or blank. Group 4 holds the version, and group 5 the URL
	 * up to the last closing parenthesis.
	 */
	private static final Pattern LINE = Pattern.compile("^\\s*(.*) \\(([^:() ]+):([^:() ]+):(\\S+) - (.*)\\)\\s*$");

	public ThirdPartyLibraries() {
	}

	public List<Dependency> readDependencies() {
		List<Dependency> dependencies = new ArrayList<>();
		try (InputStream in = ThirdPartyLibraries.class.getResourceAsStream(THIRD_PARTY)) {
			if (in == null) {
				Log.writeInfo(CLASS, "readDependencies", THIRD_PARTY + " is not on the classpath");
				return dependencies;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = LINE.matcher(line);
				if (m.matches()) {
					dependencies.add(toDependency(m));
				}
			}
		} catch (IOException e) {
			Log.writeInfo(CLASS, "readDependencies", e);
		}
		return dependencies;
	}

	private static Dependency toDependency(Matcher m) {
		Dependency dependency = new Dependency();
		dependency.setGroupId(m.group(2));
		dependency.setArtifactId(m.group(3));
		dependency.setVersion(m.group(4));
		dependency.setUrl(m.group(5));
		// the name follows the licenses, each in parentheses that may nest
		String rest = m.group(1).trim();
		List<String> licenses = new ArrayList<>();
		// Each pass strips one leading license in parentheses. Example: "(Apache) (MIT (X11)) lib"
		// gives the licenses "Apache" and "MIT (X11)", and the name "lib".
		while (rest.startsWith("(")) {
			int depth = 0;
			int end = 0;
			do {
				char c = rest.charAt(end++);
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			} while (depth > 0 && end < rest.length());
			licenses.add(rest.substring(1, end - 1));
			rest = rest.substring(end).trim();
		}
		dependency.setLicense(String.join(" / ", licenses));
		dependency.setName(rest);
		return dependency;
	}
}
