package com.cyrarix.tl.ai.tool.api;

/**
 * Receives progress messages of a long-running {@link Tool} call.
 */
@FunctionalInterface
public interface ProgressReporter {

	/** A reporter that drops every message. */
	ProgressReporter NOOP = message -> {
		// Ignored.
	};

	/**
	 * Reports progress of the running call.
	 */
	void report(String message);
}
