package com.cyrarix.tl.ai.core.tools.web;

import java.util.List;

/**
 * A whole document as the browser delivered it: the text in full, with the page boundaries needed
 * to cite a paging document.
 *
 * @param url
 *        The final URL, as the document presents itself.
 * @param title
 *        The document title.
 * @param text
 *        The whole document text.
 * @param pageStarts
 *        The offsets {@link #text()} is cut into pages at. Empty, if the document is one page.
 * @param links
 *        The links on the document, already resolved to absolute URLs.
 * @param pageCount
 *        The number of pages of the document.
 */
record FetchedDocument(String url, String title, String text, List<Integer> pageStarts,
	List<String> links, int pageCount) {

	/** A document without pages and without links. */
	FetchedDocument(String url, String title, String text) {
		this(url, title, text, List.of(), List.of());
	}

	/** A document whose page count is the number of its page starts. */
	FetchedDocument(String url, String title, String text, List<Integer> pageStarts,
		List<String> links) {
		this(url, title, text, pageStarts, links, pageStarts.size());
	}

	/**
	 * This document cut near the given number of characters, preferably at a paragraph break, with
	 * a note on the cut appended.
	 *
	 * <p>
	 * The page starts behind the cut are dropped; {@link #pageCount()} does not shrink.
	 * </p>
	 */
	FetchedDocument cutTo(int maxChars) {
		// Returns the same instance when nothing is cut, so pages and links stay untouched.
		if (text.length() <= maxChars) {
			return this;
		}
		String note =
			"\n\n[The text of this document is cut here: this application reads at most "
				+ maxChars + " characters of one document.]";
		// The note counts toward maxChars, so the result stays within the limit.
		int end = Math.max(0, maxChars - note.length());
		int paragraph = text.lastIndexOf("\n\n", end);
		// Cuts at a paragraph break only if it lies within 2000 characters of the limit and is not
		// at offset 0; otherwise cuts at the limit.
		if (paragraph > end - 2000 && paragraph > 0) {
			end = paragraph;
		} else if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
			end--;
		}
		int cut = end;
		List<Integer> starts = pageStarts.stream().filter(offset -> offset < cut).toList();
		return new FetchedDocument(url, title, text.substring(0, cut) + note, starts, links,
			pageCount);
	}

	/**
	 * The one-based number of the page the given offset lies on, or {@code 0} if it lies before
	 * the first page start; for citations.
	 */
	int pageAt(int offset) {
		int page = 0;
		// Example: page starts [0, 500, 900] and offset 600 give page 2; offset 900 gives page 3.
		for (int i = 0; i < pageStarts.size() && pageStarts.get(i) <= offset; i++) {
			page = i + 1;
		}
		return page;
	}
}
