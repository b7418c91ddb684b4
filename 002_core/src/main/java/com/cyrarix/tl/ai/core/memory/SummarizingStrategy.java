package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.UserMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Replaces the oldest exchanges of a conversation by a summary: what the user asked, what the
 * agent answered and which tools it used, each shortened.
 *
 * <p>
 * The summary rolls: a later compaction takes the earlier summary in, so it is kept across runs
 * that share this strategy.
 * </p>
 */
public class SummarizingStrategy implements CompactionStrategy {

	/** The first line of every summary message. */
	static final String SUMMARY_HEADER = "[Summary of the earlier conversation]";

	/** How many characters of one message the summary keeps. */
	private static final int LINE_CHARS = 300;

	@Override
	public CompactionResult compact(Conversation conversation, TokenEstimator estimator, int targetTokens,
			String trigger) {
		List<Message> messages = conversation.messages();
		int tokensBefore = estimator.estimateTokens(messages);
		// Cuts only before a user message that is not a summary, so tool calls stay with their
		// results; the newest user message and all after it are always kept.
		int cut = 0;
		int kept = tokensBefore;
		for (int n = 0; n < messages.size(); n++) {
			Message message = messages.get(n);
			if (n > 0 && message instanceof UserMessage user && !isSummary(user)) {
				if (kept <= targetTokens) {
					break;
				}
				cut = n;
			}
			kept -= estimator.estimateTokens(message);
		}
		if (cut == 0) {
			int last = lastUserMessage(messages);
			if (last <= 0) {
				return new CompactionResult(0, tokensBefore, tokensBefore, List.of());
			}
			cut = last;
		}
		List<Message> replacement = List.of(summaryOf(messages.subList(0, cut)));
		conversation.replaceRange(0, cut, replacement);
		return new CompactionResult(cut, tokensBefore, estimator.estimateTokens(conversation.messages()),
			replacement);
	}

	private static int lastUserMessage(List<Message> messages) {
		for (int n = messages.size() - 1; n >= 0; n--) {
			if (messages.get(n) instanceof UserMessage user && !isSummary(user)) {
				return n;
			}
		}
		return -1;
	}

	private static UserMessage summaryOf(List<Message> messages) {
		StringBuilder text = new StringBuilder(SUMMARY_HEADER);
		for (Message message : messages) {
			if (message instanceof UserMessage user) {
				String said = textOf(user.content());
				if (isSummary(user)) {
					text.append('\n').append(said.substring(SUMMARY_HEADER.length()).strip());
				} else if (!said.isBlank()) {
					text.append("\n- User: ").append(shorten(said));
				}
			} else if (message instanceof AssistantMessage assistant) {
				String said = textOf(assistant.content());
				if (!said.isBlank()) {
					text.append("\n- Agent: ").append(shorten(said));
				}
				for (ContentPart part : assistant.content()) {
					if (part instanceof ToolCall call) {
						text.append("\n- Agent called ").append(call.name()).append(' ')
							.append(shorten(call.arguments()));
					}
				}
			}
		}
		return new UserMessage(UUID.randomUUID().toString(), Instant.now(),
			List.of(new TextContent(text.toString())), UserMessage.Origin.FRAMEWORK);
	}

	private static String textOf(List<ContentPart> parts) {
		StringBuilder result = new StringBuilder();
		for (ContentPart part : parts) {
			if (part instanceof TextContent text) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(text.text());
			}
		}
		return result.toString();
	}

	private static String shorten(String text) {
		String line = text == null ? "" : text.replaceAll("\\s+", " ").strip();
		return line.length() <= LINE_CHARS ? line : line.substring(0, LINE_CHARS) + "...";
	}

	/**
	 * Whether the message is a summary made by this strategy.
	 */
	public static boolean isSummary(UserMessage message) {
		if (message.origin() != UserMessage.Origin.FRAMEWORK || message.content().isEmpty()) {
			return false;
		}
		return message.content().get(0) instanceof TextContent text && text.text().startsWith(SUMMARY_HEADER);
	}

}
