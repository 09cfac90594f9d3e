/*
 * Receives progress text as a location and a message, as callSubprogram writes it.
 */
package de.galvevel.ixvinix.modules;

public interface ixvinixDebugOutput {

	void writeInfo(String where, String what);
}
