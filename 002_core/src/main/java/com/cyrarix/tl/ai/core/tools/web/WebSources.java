package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.tl.ai.core.citation.CitationKinds;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.tool.api.ReadSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the web pages a run read on its {@link ReadingList}, so that findings can quote them and
 * reports can cite them. A page read in parts keeps the parts read, with a gap mark for what was
 * not read.
 */
public final class WebSources {

	/** Stands for a part of a page that the run has not read. */
	static final String GAP = "\n\n[...]\n\n";

	private WebSources() {
		// Utility.
	}

	/**
	 * Records that the whole text of a page was read.
	 */
	public static void read(String requestedUrl, String finalUrl, String title, String text) {
		read(requestedUrl, finalUrl, title, text, 0, text.length());
	}

	/**
	 * Records that the characters from <code>start</code> to <code>end</code> of the page's text
	 * were read, under its final address and the address asked for.
	 */
	public static void read(String requestedUrl, String finalUrl, String title, String text, int start, int end) {
		ReadingList list = ReadingListBinding.current();
		if (list == null) {
			return;
		}
		List<int[]> ranges = new ArrayList<>();
		ReadSource known = list.find(finalUrl);
		if (known != null) {
			int from = 0;
			for (String piece : known.text().split(java.util.regex.Pattern.quote(GAP))) {
				int at = piece.isEmpty() ? -1 : text.indexOf(piece, from);
				if (at >= 0) {
					ranges.add(new int[] { at, at + piece.length() });
					from = at + piece.length();
				}
			}
		}
		ranges.add(new int[] { start, end });
		ranges.sort((a, b) -> Integer.compare(a[0], b[0]));
		StringBuilder read = new StringBuilder();
		int covered = 0;
		for (int[] range : ranges) {
			if (range[1] <= covered && read.length() > 0) {
				continue;
			}
			int from = Math.max(range[0], covered);
			if (from > covered || (read.length() == 0 && from > 0)) {
				read.append(GAP);
			}
			read.append(text, from, range[1]);
			covered = range[1];
		}
		if (covered < text.length()) {
			read.append(GAP);
		}
		list.add(new ReadSource(CitationKinds.WEB, finalUrl, title == null ? "" : title, finalUrl, read.toString(),
			"", Instant.now()), requestedUrl);
	}

}
