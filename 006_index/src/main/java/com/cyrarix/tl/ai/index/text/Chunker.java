package com.cyrarix.tl.ai.index.text;

import com.cyrarix.tl.ai.index.lucene.Locator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a text into chunks of whole sentences.
 * 
 * <p>
 * Sentences end at ".", "!" or "?" followed by white space, and at blank lines; a single line
 * break does not end a sentence. Sentences are packed into a chunk as long as it stays within the
 * limit; the next chunk repeats the last sentences of the previous one as overlap. A sentence
 * longer than the limit is cut at white space. Page marker lines split the text into pages: they
 * appear in no chunk, and no chunk crosses a page. Each chunk is a slice of the text.
 * </p>
 */
public final class Chunker {

	/**
	 * A chunk of a text.
	 * 
	 * @param text
	 *        The text of the chunk, a slice of the chunked text.
	 * @param locator
	 *        Where the chunk stands in the chunked text.
	 */
	public record Chunk(String text, Locator locator) {
	}

	/** A slice of the text: a sentence or a piece of a long one. */
	private record Span(int start, int end) {

		int length() {
			return end - start;
		}
	}

	private final int _maxChars;

	private final int _overlapSentences;

	private final Pattern _pageMarker;

	/**
	 * Creates a {@link Chunker}.
	 * 
	 * @param maxChars
	 *        The most characters of a chunk.
	 * @param overlapSentences
	 *        The number of sentences a chunk repeats from the previous one.
	 * @param pageMarker
	 *        A whole marker line whose group 1 is the number of the page that follows;
	 *        {@code null} for a text without pages.
	 */
	public Chunker(int maxChars, int overlapSentences, Pattern pageMarker) {
		_maxChars = Math.max(1, maxChars);
		_overlapSentences = Math.max(0, overlapSentences);
		_pageMarker = pageMarker;
	}

	/**
	 * A {@link Chunker} for texts without pages.
	 */
	public static Chunker of(int maxChars, int overlapSentences) {
		return new Chunker(maxChars, overlapSentences, null);
	}

	/**
	 * The chunks of the text; none for {@code null} or a blank text.
	 */
	public List<Chunk> chunk(String text) {
		List<Chunk> result = new ArrayList<>();
		if (text == null || text.isBlank()) {
			return result;
		}
		int page = 0;
		int start = 0;
		if (_pageMarker != null) {
			Matcher marker = _pageMarker.matcher(text);
			while (marker.find()) {
				chunkPage(text, start, marker.start(), page, result);
				page = pageNumber(marker, page);
				start = marker.end();
			}
		}
		chunkPage(text, start, text.length(), page, result);
		return result;
	}

	private static int pageNumber(Matcher marker, int previous) {
		try {
			return marker.groupCount() >= 1 && marker.group(1) != null ? Integer.parseInt(marker.group(1)) : previous + 1;
		} catch (NumberFormatException ex) {
			return previous + 1;
		}
	}

	private void chunkPage(String text, int start, int end, int page, List<Chunk> result) {
		List<Span> units = new ArrayList<>();
		for (Span sentence : sentences(text, start, end)) {
			cut(text, sentence, units);
		}
		int first = 0;
		while (first < units.size()) {
			int last = first;
			while (last + 1 < units.size() && units.get(last + 1).end() - units.get(first).start() <= _maxChars) {
				last++;
			}
			int chunkStart = units.get(first).start();
			int chunkEnd = units.get(last).end();
			result.add(new Chunk(text.substring(chunkStart, chunkEnd),
				new Locator(result.size(), page, chunkStart, chunkEnd)));
			if (last + 1 >= units.size()) {
				break;
			}
			// The next chunk starts with up to the overlap of sentences of this one, as far as
			// they fit together with the next sentence, and always moves forward.
			int next = last + 1;
			int overlap = Math.min(_overlapSentences, last - first);
			while (overlap > 0 && units.get(next).end() - units.get(next - overlap).start() > _maxChars) {
				overlap--;
			}
			first = next - overlap;
		}
	}

	/**
	 * The sentences between start and end, without surrounding white space.
	 */
	private static List<Span> sentences(String text, int start, int end) {
		List<Span> result = new ArrayList<>();
		int sentence = -1;
		for (int n = start; n < end; n++) {
			char c = text.charAt(n);
			if (sentence < 0) {
				if (!Character.isWhitespace(c)) {
					sentence = n;
				}
				continue;
			}
			if ((c == '.' || c == '!' || c == '?') && (n + 1 == end || Character.isWhitespace(text.charAt(n + 1)))) {
				result.add(new Span(sentence, n + 1));
				sentence = -1;
			} else if (c == '\n' && blankLineFollows(text, n + 1, end)) {
				result.add(new Span(sentence, trimEnd(text, sentence, n)));
				sentence = -1;
			}
		}
		if (sentence >= 0) {
			result.add(new Span(sentence, trimEnd(text, sentence, end)));
		}
		return result;
	}

	private static boolean blankLineFollows(String text, int from, int end) {
		for (int n = from; n < end; n++) {
			char c = text.charAt(n);
			if (c == '\n') {
				return true;
			}
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	private static int trimEnd(String text, int start, int end) {
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return end;
	}

	/**
	 * Adds the sentence, cut at white space into pieces within the limit if it is longer.
	 */
	private void cut(String text, Span sentence, List<Span> result) {
		int start = sentence.start();
		while (sentence.end() - start > _maxChars) {
			int limit = start + _maxChars;
			int cut = limit;
			while (cut > start && !Character.isWhitespace(text.charAt(cut))) {
				cut--;
			}
			if (cut == start) {
				// No white space within the limit: a hard cut.
				cut = limit;
			}
			result.add(new Span(start, trimEnd(text, start, cut)));
			start = cut;
			while (start < sentence.end() && Character.isWhitespace(text.charAt(start))) {
				start++;
			}
		}
		if (start < sentence.end()) {
			result.add(new Span(start, sentence.end()));
		}
	}
}
