package com.cyrarix.tl.ai.core.tools.memory;

import com.cyrarix.tl.ai.core.agent.environment.UserMemorySettings;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.UserMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the user agreed in this turn that something may be remembered.
 *
 * <p>
 * Either the user's own words ask for it, or the user agreed to a question which asked for it.
 * </p>
 */
public class MemoryConsent {

	private record Exchange(String question, String answer) {
	}

	/** The user's words from the turn. */
	private final String _userText;

	/** The questions of this turn and the user's answers to them. */
	private final List<Exchange> _exchanges = new CopyOnWriteArrayList<>();

	public MemoryConsent(String userText) {
		_userText = userText;
	}

	/**
	 * The consent of the newest user turn of the conversation.
	 */
	public static MemoryConsent forNewestTurn(Conversation conversation) {
		return new MemoryConsent(newestUserText(conversation));
	}

	/**
	 * Records a question put to the user and the user's answer to it.
	 *
	 * <p>
	 * Nothing is recorded when both are <code>null</code>.
	 * </p>
	 */
	public void recordAnswer(String question, String answer) {
		if (question == null && answer == null) {
			return;
		}
		_exchanges.add(new Exchange(question, answer));
	}

	/**
	 * Whether this turn allows to store a note.
	 *
	 * <p>
	 * Either the user's own words ask for it, or one of the recorded questions asks for it and the
	 * user's answer agrees.
	 * </p>
	 */
	public boolean granted() {
		// A request in the user's own words grants consent on its own, without any question being
		// asked.
		if (askedToRemember(_userText)) {
			return true;
		}
		for (Exchange exchange : _exchanges) {
			// The question has to ask about remembering and the answer has to agree. An agreeing
			// answer to an unrelated question grants nothing.
			if (askedToRemember(exchange.question()) && agreed(exchange.answer())) {
				return true;
			}
		}
		return false;
	}

	private static boolean askedToRemember(String text) {
		return ConsentWords.uses(text, UserMemorySettings.requestWords());
	}

	private static boolean agreed(String answer) {
		// Negative words win: "yes, but no" counts as a refusal even though it holds an
		// affirmative word.
		if (ConsentWords.uses(answer, UserMemorySettings.negativeWords())) {
			return false;
		}
		return ConsentWords.uses(answer, UserMemorySettings.affirmativeWords());
	}

	public String userText() {
		return _userText;
	}

	private static String newestUserText(Conversation conversation) {
		if (conversation == null) {
			return null;
		}
		List<Message> messages = conversation.messages();
		// The search walks backwards and stops at the first UserMessage, so only the newest one is
		// ever examined.
		for (int n = messages.size() - 1; n >= 0; n--) {
			if (messages.get(n) instanceof UserMessage user) {
				if (!user.fromUser()) {
					// The newest user message is not from the user; an older one must never grant
					// consent in its place.
					return null;
				}
				StringBuilder text = new StringBuilder();
				// Only text parts count. Several parts are joined with line breaks, and the
				// normalization in ConsentWords folds those breaks into single spaces.
				user.content().stream()
					.filter(TextContent.class::isInstance)
					.map(TextContent.class::cast)
					.forEach(part -> {
						if (text.length() > 0) {
							text.append('\n');
						}
						text.append(part.text());
					});
				return text.toString();
			}
		}
		return null;
	}
}
