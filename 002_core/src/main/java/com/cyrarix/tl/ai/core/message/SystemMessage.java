package com.cyrarix.tl.ai.core.message;

import java.time.Instant;

/**
 * A system instruction within the conversation.
 */
public record SystemMessage(String id, Instant timestamp, String content) implements Message {
	// Record.
}
