package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Makes a conversation history legal for the provider it is sent to.
 */
public final class MessageHistorySanitizer {

	private MessageHistorySanitizer() {
		// Utility class.
	}

	/**
	 * The history without the reasoning the provider cannot take back (reasoning of other
	 * providers, or without a continuity token), and with a synthetic failure for each tool call
	 * that got no result.
	 *
	 * @param providerId
	 *        The catalog id of the target provider, or {@code null} if unknown.
	 */
	public static List<Message> forProvider(List<Message> history, String providerId) {
		Set<String> answered = new HashSet<>();
		for (Message message : history) {
			if (message instanceof ToolResultMessage result) {
				answered.add(result.toolCallId());
			}
		}
		List<Message> result = new ArrayList<>(history.size());
		for (Message message : history) {
			if (!(message instanceof AssistantMessage assistant)) {
				result.add(message);
				continue;
			}
			List<ContentPart> kept = new ArrayList<>();
			Map<String, ToolCall> dangling = new LinkedHashMap<>();
			for (ContentPart part : assistant.content()) {
				if (part instanceof ThinkingContent thinking && (thinking.continuityToken() == null
					|| providerId != null && !Objects.equals(providerId, thinking.provider()))) {
					continue;
				}
				if (part instanceof ToolCall call && !answered.contains(call.id())) {
					dangling.put(call.id(), call);
				}
				kept.add(part);
			}
			result.add(kept.size() == assistant.content().size() ? assistant
				: new AssistantMessage(assistant.id(), assistant.timestamp(), kept, assistant.usage(),
					assistant.finishReason()));
			for (ToolCall call : dangling.values()) {
				result.add(new ToolResultMessage(call.id() + "-unanswered", assistant.timestamp(), call.id(),
					call.name(), new ToolState.Failed("The tool call was not answered.", assistant.timestamp(),
						assistant.timestamp(), true)));
			}
		}
		return result;
	}
}
