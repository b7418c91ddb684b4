package com.cyrarix.tl.ai.core.message;

import java.time.Instant;

/**
 * One entry of a {@link Conversation}.
 */
public sealed interface Message
		permits UserMessage, AssistantMessage, ToolResultMessage, SystemMessage, CompactionMarker {

	/** The unique id of the message. */
	String id();

	/** The time the message was created. */
	Instant timestamp();
}
