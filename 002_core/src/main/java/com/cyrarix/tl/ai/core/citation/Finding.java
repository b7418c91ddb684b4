package com.cyrarix.tl.ai.core.citation;

import java.util.regex.Pattern;

/**
 * A claim that a research run recorded, with the words of the source it rests on.
 *
 * @param id
 *        The id of the finding, by which the report names it.
 * @param claim
 *        The claim, in the words of the run.
 * @param source
 *        The reference of the source the claim rests on.
 * @param sourceTitle
 *        The title of the source, or its reference.
 * @param quote
 *        The words of the source, as they occur in what the run read.
 * @param recordedBy
 *        The agent that recorded the finding, or {@code ""}.
 * @param runId
 *        The run that recorded the finding, or {@code ""}.
 */
public record Finding(String id, String claim, String source, String sourceTitle, String quote, String recordedBy,
		String runId) {

	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private static final Pattern MARKDOWN_ESCAPE = Pattern.compile("\\\\([\\\\`*_{}\\[\\]()#+\\-.!|<>~])");

	/**
	 * Whether the {@code quote} occurs in the {@code text}, where a run of white space matches any
	 * other run of white space, and Markdown escapes count as the characters they escape.
	 */
	public static boolean occursIn(String text, String quote) {
		if (text == null || quote == null) {
			return false;
		}
		String words = normalize(quote);
		return !words.isEmpty() && normalize(text).contains(words);
	}

	private static String normalize(String text) {
		return WHITESPACE.matcher(unescapeMarkdown(text)).replaceAll(" ").strip();
	}

	/**
	 * The text with the backslash escapes of Markdown removed: {@code \_} becomes {@code _}.
	 */
	public static String unescapeMarkdown(String text) {
		return text == null ? null : MARKDOWN_ESCAPE.matcher(text).replaceAll("$1");
	}
}
