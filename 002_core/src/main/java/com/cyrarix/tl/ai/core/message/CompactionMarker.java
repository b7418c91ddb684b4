package com.cyrarix.tl.ai.core.message;

import java.time.Instant;

/**
 * Marks the place where earlier messages were compacted; never sent to a model.
 *
 * @param trigger
 *        What caused the compaction, e.g. {@code proactive} or {@code reactive}.
 */
public record CompactionMarker(String id, Instant timestamp, int messagesSummarized, int tokensBefore,
		String trigger) implements Message {
	// Record.
}
