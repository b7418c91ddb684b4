package com.cyrarix.tl.ai.core.message;

import java.time.Instant;
import java.util.List;

/**
 * A reply of the model.
 *
 * @param finishReason
 *        Why the model stopped: {@code end_turn}, {@code max_tokens}, {@code tool_use} or a
 *        provider's own reason.
 */
public record AssistantMessage(String id, Instant timestamp, List<ContentPart> content, TokenUsage usage,
		String finishReason) implements Message {
	// Record.
}
