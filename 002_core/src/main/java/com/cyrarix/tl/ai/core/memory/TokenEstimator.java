package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.Message;

import java.util.List;

/**
 * Estimates how many tokens a text or a message takes in a request.
 */
public interface TokenEstimator {

	/**
	 * The tokens of a plain text.
	 */
	int estimateText(String text);

	/**
	 * The tokens of a JSON text.
	 */
	int estimateJson(String json);

	/**
	 * The tokens of one message.
	 */
	int estimateTokens(Message message);

	/**
	 * The tokens of all given messages.
	 */
	default int estimateTokens(List<Message> messages) {
		int result = 0;
		for (Message message : messages) {
			result += estimateTokens(message);
		}
		return result;
	}

}
