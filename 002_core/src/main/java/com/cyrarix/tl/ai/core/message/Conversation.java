package com.cyrarix.tl.ai.core.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of a conversation, in order.
 */
public class Conversation {

	private final List<Message> _messages = new ArrayList<>();

	/**
	 * Appends a message.
	 */
	public void add(Message message) {
		_messages.add(message);
	}

	/**
	 * A live, unmodifiable view of the messages.
	 */
	public List<Message> messages() {
		return Collections.unmodifiableList(_messages);
	}

	/**
	 * The number of messages.
	 */
	public int size() {
		return _messages.size();
	}

	/**
	 * Replaces the messages from index {@code from} (inclusive) to {@code to} (exclusive).
	 */
	public void replaceRange(int from, int to, List<Message> replacement) {
		List<Message> range = _messages.subList(from, to);
		range.clear();
		range.addAll(replacement);
	}
}
