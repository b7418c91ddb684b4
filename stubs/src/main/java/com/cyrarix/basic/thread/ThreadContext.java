/*
 * Stand-in for the host framework's per-thread context: locale, time zone and the system flag.
 */
package com.cyrarix.basic.thread;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Static access to the settings of the current thread.
 */
public final class ThreadContext {

	static final ThreadLocal<Boolean> SYSTEM = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private ThreadContext() {
	}

	/** The locale of the current thread's user; the default locale. */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** The time zone of the current thread's user; the default time zone. */
	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	/** Whether the current thread runs a system interaction. */
	public static boolean isSystemContext() {
		return SYSTEM.get();
	}
}
