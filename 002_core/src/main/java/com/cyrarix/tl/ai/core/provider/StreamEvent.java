package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TokenUsage;

import java.util.List;

/**
 * An event of a streamed model answer. Blocks are numbered by their {@code index} in the
 * answer.
 */
public sealed interface StreamEvent {

	/** The answer begins. */
	record StreamStart() implements StreamEvent {
		// Record.
	}

	/** A text block opens. */
	record TextStart(int index) implements StreamEvent {
		// Record.
	}

	/** A piece of text. */
	record TextDelta(int index, String text) implements StreamEvent {
		// Record.
	}

	/** A text block closes. */
	record TextEnd(int index) implements StreamEvent {
		// Record.
	}

	/** A reasoning block opens. */
	record ThinkingStart(int index) implements StreamEvent {
		// Record.
	}

	/** A piece of reasoning. */
	record ThinkingDelta(int index, String text) implements StreamEvent {
		// Record.
	}

	/** A reasoning block closes. */
	record ThinkingEnd(int index) implements StreamEvent {
		// Record.
	}

	/** A tool call opens. */
	record ToolCallStart(int index, String id, String name) implements StreamEvent {
		// Record.
	}

	/** A piece of the JSON arguments of a tool call. */
	record ToolCallDelta(int index, String argumentsFragment) implements StreamEvent {
		// Record.
	}

	/** A tool call closes. */
	record ToolCallEnd(int index) implements StreamEvent {
		// Record.
	}

	/** The answer is complete; holds all of its content. */
	record MessageComplete(String id, String model, String finishReason, TokenUsage usage,
			List<ContentPart> content) implements StreamEvent {
		// Record.
	}

	/** The answer failed. */
	record Error(String message, ProviderException.Kind kind) implements StreamEvent {
		// Record.
	}
}
