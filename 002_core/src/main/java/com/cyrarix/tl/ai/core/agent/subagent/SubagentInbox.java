package com.cyrarix.tl.ai.core.agent.subagent;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that reach a running subagent from its lead agent or from the user.
 *
 * <p>
 * Once closed, the inbox takes no more messages: the subagent has given its answer.
 * </p>
 */
public class SubagentInbox {

	/** Who wrote a message. */
	public enum Sender {
		/** The agent that started the subagent. */
		LEAD,
		/** The user. */
		USER;
	}

	/** One message for the subagent. */
	public record Message(Sender sender, String text) {
	}

	private final List<Message> _messages = new ArrayList<>();

	private boolean _closed;

	/**
	 * Puts a message into the inbox.
	 *
	 * @return Whether the subagent will read it; {@code false} when the inbox is closed.
	 */
	public synchronized boolean post(Message message) {
		if (_closed) {
			return false;
		}
		_messages.add(message);
		return true;
	}

	/**
	 * Takes all waiting messages out of the inbox.
	 */
	public synchronized List<Message> drain() {
		List<Message> result = List.copyOf(_messages);
		_messages.clear();
		return result;
	}

	/**
	 * Closes the inbox if no message is waiting.
	 *
	 * @return Whether the inbox is closed; {@code false} when messages wait to be read.
	 */
	public synchronized boolean closeIfEmpty() {
		if (!_messages.isEmpty()) {
			return false;
		}
		_closed = true;
		return true;
	}

}
