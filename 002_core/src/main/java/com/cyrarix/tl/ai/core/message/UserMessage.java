package com.cyrarix.tl.ai.core.message;

import java.time.Instant;
import java.util.List;

/**
 * A message on the user side of the conversation.
 *
 * @param origin
 *        Who wrote the message: the user, a lead agent or the framework itself.
 */
public record UserMessage(String id, Instant timestamp, List<ContentPart> content, Origin origin)
		implements Message {

	/**
	 * The author of a {@link UserMessage}.
	 */
	public enum Origin {
		/** Typed by the user. */
		USER,
		/** Sent by a lead agent to its subagent. */
		AGENT,
		/** A notice of the agent loop. */
		FRAMEWORK
	}

	/**
	 * Creates a message written by the user.
	 */
	public UserMessage(String id, Instant timestamp, List<ContentPart> content) {
		this(id, timestamp, content, Origin.USER);
	}

	/**
	 * Whether the user wrote this message.
	 */
	public boolean fromUser() {
		return origin == Origin.USER;
	}
}
