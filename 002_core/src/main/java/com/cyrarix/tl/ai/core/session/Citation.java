package com.cyrarix.tl.ai.core.session;

/**
 * A source that a marker {@code [index]} of an answer names.
 *
 * @param index
 *        The number of the marker in the answer.
 * @param toolName
 *        The tool that declared the source ({@code cite}).
 * @param toolCallId
 *        The call that declared the source.
 * @param kind
 *        The kind of the source, for example {@code "web"}.
 * @param kindLabel
 *        The kind as it is shown to a reader.
 * @param id
 *        The id of the source: its address or the object's id.
 * @param label
 *        The name of the source.
 * @param url
 *        The address of the source, or {@code ""}.
 * @param passage
 *        The words of the source that were cited, as found in what the run read, or {@code ""}.
 * @param excerpt
 *        The text shown for the source.
 * @param archiveUrl
 *        The address of the archived copy, or {@code ""}.
 * @param archivedAt
 *        When the copy was archived, or {@code ""}.
 */
public record Citation(int index, String toolName, String toolCallId, String kind, String kindLabel, String id,
		String label, String url, String passage, String excerpt, String archiveUrl, String archivedAt) {
	// Value.
}
