package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.Message;

import java.util.List;

/**
 * What a compaction did to a conversation.
 *
 * @param messagesSummarized
 *        How many messages were replaced.
 * @param tokensBefore
 *        The estimated size of the conversation before.
 * @param tokensAfter
 *        The estimated size after.
 * @param replacementMessages
 *        The messages that took the place of the replaced ones.
 */
public record CompactionResult(int messagesSummarized, int tokensBefore, int tokensAfter,
		List<Message> replacementMessages) {
}
