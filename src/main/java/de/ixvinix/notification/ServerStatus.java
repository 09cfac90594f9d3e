/*
 * Two server states, STARTED and SHUTDOWN, with no fields or methods.
 */
package de.ixvinix.notification;

public enum ServerStatus {
	STARTED, SHUTDOWN
}
