package de.galvevel.ixvinix.licenses;

import java.util.ArrayList;
import java.util.List;

/**
 * The third-party libraries the build lists.
 */
public class ThirdPartyLibraries {

	public ThirdPartyLibraries() {
	}

	public List<Dependency> readDependencies() {
		return new ArrayList<>();
	}
}
