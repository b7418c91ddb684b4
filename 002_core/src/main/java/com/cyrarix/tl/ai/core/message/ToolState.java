package com.cyrarix.tl.ai.core.message;

import java.time.Instant;
import java.util.List;

/**
 * The outcome of a tool call.
 */
public sealed interface ToolState {

	/**
	 * The tool ran and returned a result.
	 *
	 * @param compacted
	 *        Whether the result was replaced by its {@link #summary()} in a compaction.
	 * @param truncationHint
	 *        The number of characters the result may keep, or a value {@code <= 0} for none.
	 * @param content
	 *        Typed content of the result, e.g. images; empty if the result is text only.
	 */
	record Completed(String result, Instant startTime, Instant endTime, boolean compacted, String summary,
			int truncationHint, List<ContentPart> content) implements ToolState {
		// Record.
	}

	/**
	 * The tool failed.
	 *
	 * @param synthetic
	 *        Whether the failure was made up by the framework (e.g. for a call that was never
	 *        answered) rather than reported by the tool.
	 */
	record Failed(String error, Instant startTime, Instant endTime, boolean synthetic) implements ToolState {

		/**
		 * Creates a failure reported by the tool.
		 */
		public Failed(String error, Instant startTime, Instant endTime) {
			this(error, startTime, endTime, false);
		}
	}
}
