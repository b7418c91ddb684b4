package com.cyrarix.tl.ai.tool.api;

import java.time.Instant;

/**
 * A source an agent has read during a run: a web page, a document or an object of the application.
 *
 * @param kind
 *        The kind of the source, for example {@code "web"} or {@code "object"}.
 * @param reference
 *        What identifies the source: its address or the object's identifier.
 * @param title
 *        The title of the source.
 * @param url
 *        The web address of the source, or {@code ""}.
 * @param text
 *        The text read from the source, never {@code null}.
 * @param archiveUrl
 *        The address of the archived copy, or {@code ""}.
 * @param readAt
 *        When the source was read, or {@code null}.
 */
public record ReadSource(String kind, String reference, String title, String url, String text, String archiveUrl,
		Instant readAt) {

	/**
	 * A source without address, text and archive, read now.
	 */
	public static ReadSource of(String kind, String reference, String title) {
		return new ReadSource(kind, reference, title, "", "", "", Instant.now());
	}

	/**
	 * A copy of this source with the given text.
	 */
	public ReadSource withText(String newText) {
		return new ReadSource(kind, reference, title, url, newText == null ? "" : newText, archiveUrl, readAt);
	}
}
