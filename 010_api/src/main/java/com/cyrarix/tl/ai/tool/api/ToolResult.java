package com.cyrarix.tl.ai.tool.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a {@link Tool} call.
 *
 * @param text
 *        The answer text.
 * @param summary
 *        A short summary of the answer, or {@code null}.
 * @param truncationHint
 *        The number of characters the answer may be cut to; below 0 when unset.
 * @param content
 *        The parts of a multimodal answer; empty for a text answer, never {@code null}.
 * @param failed
 *        Whether the call failed.
 */
public record ToolResult(String text, String summary, int truncationHint, List<ToolContent> content,
		boolean failed) {

	/**
	 * Creates a {@link ToolResult}, with a {@code null} content taken as empty.
	 */
	public ToolResult {
		content = content == null ? List.of() : content;
	}

	/**
	 * A text answer that did not fail.
	 */
	public ToolResult(String text, String summary, int truncationHint) {
		this(text, summary, truncationHint, List.of(), false);
	}

	/**
	 * A text answer without truncation hint.
	 */
	public static ToolResult of(String text) {
		return new ToolResult(text, null, -1);
	}

	/**
	 * A failed call, described by the given text.
	 */
	public static ToolResult failure(String text) {
		return new ToolResult(text, null, -1, List.of(), true);
	}

	/**
	 * An answer of the given text followed by further parts, such as images.
	 */
	public static ToolResult multimodal(String text, ToolContent... parts) {
		List<ToolContent> content = new ArrayList<>(parts.length + 1);
		content.add(new ToolContent.Text(text));
		content.addAll(List.of(parts));
		return new ToolResult(text, null, -1, List.copyOf(content), false);
	}
}
