/*
 * Estimates tokens from UTF-8 byte length: each message costs a fixed overhead plus its content,
 * with text divided by four, JSON by three and images at a flat rate. estimateTokens picks the
 * message type, estimateState and estimateParts walk the nested content, and all strings end up in
 * estimateText or estimateJson.
 */
package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.SystemMessage;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Estimates tokens from the UTF-8 size: about four bytes of text, three bytes of JSON per token.
 */
public class ByteBasedTokenEstimator implements TokenEstimator {

	/** The tokens every message costs beside its content. */
	private static final int MESSAGE_OVERHEAD = 4;

	/** What an image costs, whatever its size. */
	private static final int IMAGE_TOKENS = 1_600;

	@Override
	public int estimateText(String text) {
		// Rounds up, so any nonempty text costs at least one token; 5 bytes give (5 + 3) / 4 = 2.
		return text == null ? 0 : (bytes(text) + 3) / 4;
	}

	@Override
	public int estimateJson(String json) {
		// Rounds up as well; 7 bytes of JSON give (7 + 2) / 3 = 3.
		return json == null ? 0 : (bytes(json) + 2) / 3;
	}

	@Override
	public int estimateTokens(Message message) {
		int content;
		if (message instanceof UserMessage user) {
			content = estimateParts(user.content());
		} else if (message instanceof AssistantMessage assistant) {
			content = estimateParts(assistant.content());
		} else if (message instanceof ToolResultMessage result) {
			content = estimateText(result.toolName()) + estimateState(result.state());
		} else if (message instanceof SystemMessage system) {
			content = estimateText(system.content());
		} else {
			// A CompactionMarker, or a null message, lands here and costs only the overhead.
			content = 0;
		}
		return MESSAGE_OVERHEAD + content;
	}

	private int estimateState(ToolState state) {
		if (state instanceof ToolState.Completed completed) {
			return estimateText(completed.result()) + estimateParts(completed.content());
		}
		if (state instanceof ToolState.Failed failed) {
			return estimateText(failed.error());
		}
		// A state of any other kind adds nothing beyond the tool name.
		return 0;
	}

	private int estimateParts(List<ContentPart> parts) {
		int result = 0;
		// A null part list counts as empty content.
		if (parts == null) {
			return result;
		}
		for (ContentPart part : parts) {
			if (part instanceof TextContent text) {
				result += estimateText(text.text());
			} else if (part instanceof ThinkingContent thinking) {
				result += estimateText(thinking.text());
			} else if (part instanceof ToolCall call) {
				result += estimateText(call.name()) + estimateJson(call.arguments());
			} else if (part instanceof ImageContent) {
				result += IMAGE_TOKENS;
			} else if (part instanceof PdfContent pdf) {
				// Base64 holds three bytes in four characters; a page of text is about what its
				// bytes are as text.
				result += estimateText(pdf.data()) * 3 / 4;
			}
		}
		return result;
	}

	private static int bytes(String text) {
		// Counts bytes, not characters, so non-ASCII text weighs more: "é" is two bytes.
		return text.getBytes(StandardCharsets.UTF_8).length;
	}

}
