package com.cyrarix.tl.ai.core.session;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat transcript of a conversation: its turns, the last of which may still be open.
 */
public class ConversationLog {

	private final List<Turn> _turns = new ArrayList<>();

	private Turn _current;

	/**
	 * The open turn, or {@code null} if there is none.
	 */
	public synchronized Turn currentTurn() {
		return _current;
	}

	/**
	 * Opens a new turn; an open turn is completed first.
	 */
	public synchronized Turn startTurn() {
		_current = new Turn(_turns.size() + 1);
		_turns.add(_current);
		return _current;
	}

	/**
	 * Completes the open turn; nothing happens if there is none.
	 */
	public synchronized void completeTurn() {
		_current = null;
	}

	/**
	 * All turns, the open one included, in their order.
	 */
	public synchronized List<Turn> turns() {
		return List.copyOf(_turns);
	}

	/**
	 * Adds a completed turn, as read from a stored transcript.
	 */
	public synchronized void addTurn(Turn turn) {
		_turns.add(turn);
	}
}
