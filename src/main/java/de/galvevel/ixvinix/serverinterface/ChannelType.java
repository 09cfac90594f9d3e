/*
 * Enumerates three channel kinds, stdOut, stdError and log, in this order.
 */
package de.galvevel.ixvinix.serverinterface;

public enum ChannelType {
	stdOut, stdError, log
}
