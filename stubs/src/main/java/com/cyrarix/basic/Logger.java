/*
 * Stand-in for the host framework's logging facade: writes to standard error.
 */
package com.cyrarix.basic;

/**
 * Static logging facade; every message names the class it is logged for.
 */
public final class Logger {

	private static final boolean DEBUG = Boolean.getBoolean("tl.debug");

	private Logger() {
	}

	public static void debug(String message, Class<?> caller) {
		if (DEBUG) {
			log("DEBUG", message, null, caller);
		}
	}

	public static boolean isDebugEnabled(Class<?> caller) {
		return DEBUG;
	}

	public static void info(String message, Class<?> caller) {
		log("INFO", message, null, caller);
	}

	public static void warn(String message, Class<?> caller) {
		log("WARN", message, null, caller);
	}

	public static void warn(String message, Throwable ex, Class<?> caller) {
		log("WARN", message, ex, caller);
	}

	public static void error(String message, Class<?> caller) {
		log("ERROR", message, null, caller);
	}

	public static void error(String message, Throwable ex, Class<?> caller) {
		log("ERROR", message, ex, caller);
	}

	private static synchronized void log(String level, String message, Throwable ex, Class<?> caller) {
		System.err.println(level + " [" + (caller == null ? "?" : caller.getSimpleName()) + "] " + message);
		if (ex != null) {
			ex.printStackTrace(System.err);
		}
	}
}
