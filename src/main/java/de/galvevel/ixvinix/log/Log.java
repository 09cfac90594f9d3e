package de.galvevel.ixvinix.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common class to write nicely layouted log entries
 * 
 */
public class Log {

	/**
	 * write log message
	 * 
	 * @param clazz
	 * @param msg
	 */
	private static void logMessage(String clazz, String msg) {
		Logger logger = Logger.getLogger(clazz);
		logger.info(msg);
	}

	private static void logException(String clazz, String msg, Throwable e) {
		Logger logger = Logger.getLogger(clazz);
		// Logs at SEVERE with the stack trace, even though it is reached through writeInfo. The
		// exception message is also appended to the text.
		logger.log(Level.SEVERE, msg + ": Exception: " + e.getMessage(), e);

	}

	/**
	 * general debug log messages
	 * 
	 * @param clazz
	 * @param where
	 * @param msg
	 */
	public static void debug(String clazz, String where, String msg) {
		Logger logger = Logger.getLogger(clazz);
		// FINEST is below the default java.util.logging level of INFO, so these lines stay hidden
		// unless logging is configured lower.
		logger.log(Level.FINEST, where + " - " + msg);
	}

	public static void writeInfo(String clazz, String where, String what) {
		writeInfo(clazz, where, what, -1);
	}

	public static void writeInfo(String clazz, String where, String what, long startTime) {
		String message = clazz + " " + where;

		// -1 means "no timing". With a startTime 250 ms in the past, the message reads "X where,
		// took 250 ms: what".
		if (startTime != -1) {
			message += ", took " + (System.currentTimeMillis() - startTime) + " ms";
		}
		message += ": " + what;

		logMessage(clazz, message);
	}

	/**
	 * write the exception message and stack trace
	 * 
	 * @param clazz
	 * @param where
	 * @param exception
	 */
	public static void writeInfo(String clazz, String where, Throwable exception) {
		logException(clazz, clazz + " " + where, exception);
	}

}
