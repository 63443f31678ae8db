/*
 * Stand-in for the Spark client's log facility (the host program is not part of this project).
 * It prints each entry to standard error.
 */
package org.jivesoftware.spark.util.log;

public final class Log {

	private Log() {
	}

	public static void error(String msg) {
		System.err.println("ERROR: " + msg);
	}

	public static void error(String msg, Throwable t) {
		System.err.println("ERROR: " + msg + ": " + t);
	}

	public static void warning(String msg) {
		System.err.println("WARNING: " + msg);
	}

	public static void debug(String msg) {
		System.err.println("DEBUG: " + msg);
	}
}
