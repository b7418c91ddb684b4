package com.cyrarix.tl.ai.core.tools.interaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tells running agents that the tool registry was reloaded, so that they take its new tools.
 *
 * <p>
 * Each {@link #request()} counts one reload; a reader remembers the {@link #generation()} that
 * its tools were taken at and takes them again when the count has moved on.
 * </p>
 */
public final class ToolRegistryReloadFlag {

	private static final AtomicLong GENERATION = new AtomicLong();

	private ToolRegistryReloadFlag() {
	}

	/**
	 * Signals that the tool registry was reloaded.
	 */
	public static void request() {
		GENERATION.incrementAndGet();
	}

	/**
	 * The number of reloads so far.
	 */
	public static long generation() {
		return GENERATION.get();
	}
}
