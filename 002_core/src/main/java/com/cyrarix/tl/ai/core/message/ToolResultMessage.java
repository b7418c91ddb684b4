package com.cyrarix.tl.ai.core.message;

import java.time.Instant;

/**
 * The result of the tool call with the id {@link #toolCallId()}.
 */
public record ToolResultMessage(String id, Instant timestamp, String toolCallId, String toolName, ToolState state)
		implements Message {
	// Record.
}
