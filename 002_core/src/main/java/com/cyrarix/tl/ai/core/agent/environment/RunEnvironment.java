package com.cyrarix.tl.ai.core.agent.environment;

import com.cyrarix.basic.thread.ThreadContext;

import java.util.Locale;

/**
 * What an agent run knows of the environment it works in.
 */
public final class RunEnvironment {

	private RunEnvironment() {
		// Utility class.
	}

	/**
	 * The language the run answers and labels things in: that of the current thread's context.
	 */
	public static Locale runLocale() {
		Locale locale = ThreadContext.getLocale();
		return locale == null ? Locale.ENGLISH : locale;
	}

}
