package com.cyrarix.tl.ai.core.citation;

import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a citation shows the reader, derived from what the agent actually read.
 *
 * <p>
 * A citation names a source and carries a handle. That is enough for a reader who will click. For
 * the rest, the number has to stand on its own: the passage it claims to support, and the source's
 * own account of itself where the source gave one.
 * </p>
 *
 * <p>
 * Both are recovered from the recorded evidence, not from anything the model wrote now. A model
 * that has decided to cite something is not the witness you want about it, so the evidence a
 * citation points at is read back out of the recorded tool results, and the first result that
 * contains the cited text is used.
 * </p>
 *
 * <p>
 * Stateless. Input and output are plain strings.
 * </p>
 */
public final class CitationExcerpt {

	/** How much surrounding text a quoted passage brings with it. */
	private static final int MARGIN = 220;

	/** Upper bound for any excerpt, so a citation never carries a document. */
	private static final int MAX = 480;

	/** Upper bound for a single field value, which is a value and not a passage. */
	private static final int FIELD_MAX = 160;

	/** Fields shown for a structured record; enough to identify it, not to recite it. */
	private static final int MAX_FIELDS = 10;

	/**
	 * Below this, a field is a label rather than a statement of the source, and is not worth the row
	 * it would take.
	 */
	private static final int PROSE_MIN = 120;

	/** How far a serialized value is unwound before it is treated as the value. */
	private static final int MAX_NESTING = 3;

	/** The tag the agent's own pre-model confinement wraps untrusted content in. */
	private static final String ENVELOPE = "</?untrusted_[A-Za-z_]*[^>]*>";

	private static final String ELLIPSIS = "\u2026";

	private CitationExcerpt() {
		// Static helper.
	}

	// ------------------------------------------------------------------
	// Supporting passage
	// ------------------------------------------------------------------

	/**
	 * The part of {@code passage} that the evidence recorded, with the sentences around it so the
	 * number stops being unanchored.
	 *
	 * <p>
	 * A passage that matches nothing is returned on its own rather than invented: a short real quote
	 * beats a long quote the model wrote, and beats no quote.
	 * </p>
	 *
	 * @param passage
	 *        the claimed passage, as written by the model
	 * @param evidence
	 *        the recorded tool results, plus anything the current turn produced
	 * @return the passage with context, or the passage alone
	 */
	public static String around(String passage, List<String> evidence) {
		// The needle is the cleaned passage, but evidence is searched for the raw passage, so a
		// match needs the model to have copied the recorded text verbatim.
		String needle = plain(passage);
		if (needle.isEmpty()) {
			return "";
		}
		for (String blob : evidence) {
			if (blob == null || !blob.contains(passage)) {
				continue;
			}
			// The passage was copied out of one recorded value. Search that value, not the document
			// around it, so the context shown is the context the agent saw.
			String carrier = plain(stringHolding(blob, passage));
			int at = carrier.indexOf(needle);
			if (at < 0) {
				// The blob held the raw passage but its cleaned carrier lost the needle, so the
				// carrier's opening, capped at MAX, is shown instead.
				return cut(carrier, 0, Math.min(carrier.length(), MAX));
			}
			return window(carrier, at, at + needle.length());
		}
		// No evidence holds the passage: it comes back cleaned but without context, never padded
		// with invented text.
		return needle;
	}

	// ------------------------------------------------------------------
	// Source label
	// ------------------------------------------------------------------

	/**
	 * What to show on the annotation, in order of usefulness: the record the evidence holds for
	 * {@code id} &mdash; its own description, or else its fields &mdash; then the text around the id,
	 * and only then the given label.
	 *
	 * <p>
	 * For a <em>structured</em> excerpt no prose description is shown, and no label is taken from
	 * unstructured text or from the fallback; the result may then be empty.
	 * </p>
	 *
	 * @param id
	 *        the citation handle, as the model typed it
	 * @param label
	 *        whatever the <em>trusted</em> layers could already contribute &mdash; a readable title
	 *        from the reading list, or a web address.
	 * @param structured
	 *        whether the excerpt is rendered as {@code json} rather than prose
	 * @param evidence
	 *        the recorded tool results
	 * @return the label to show, possibly empty
	 */
	public static String ofSource(String id, String label, boolean structured, List<String> evidence) {
		if (id == null || id.isEmpty()) {
			// Without an id there is nothing to look up; the trusted label is used as is, even for
			// structured excerpts.
			return plain(label);
		}
		for (String blob : evidence) {
			if (blob == null || !blob.contains(id)) {
				continue;
			}
			Object tree = unwrap(parse(blob), 0);
			if (tree != null) {
				// The id is usually a sibling of the content it accompanies, not its parent. So search
				// by value, preferring an exact match before settling for a substring one.
				Map<String, Object> cited = locate(tree, id, true);
				if (cited == null) {
					cited = locate(tree, id, false);
				}
				if (cited != null) {
					// Structured excerpts skip prose and always get field lines; a record with no
					// scalar fields yields an empty string, not the label.
					String shown = structured ? "" : prose(cited);
					return shown.isEmpty() ? fields(cited) : shown;
				}
			}
			if (structured) {
				// A line without a valid envelope is not a structured record; inventing one from it
				// would hand the consumer a parse error instead of an absence.
				continue;
			}
			String text = plain(blob);
			// Cleaned id is searched in cleaned text, since escapes and Markdown in the blob would
			// shift or hide the raw id.
			int at = text.indexOf(plain(id));
			if (at >= 0) {
				return window(text, at, at + plain(id).length());
			}
			// The id is in the raw blob but not in its cleaned form, so the blob's opening stands
			// in; the first blob containing the id always ends the search.
			return cut(text, 0, Math.min(text.length(), MAX));
		}
		return structured ? "" : plain(label);
	}

	/**
	 * A record rendered as {@code field: value} lines.
	 */
	private static String fields(Map<String, Object> object) {
		StringBuilder out = new StringBuilder();
		int lines = 0;
		for (Map.Entry<String, Object> field : object.entrySet()) {
			// Counts only lines written, so skipped empty fields do not use up the MAX_FIELDS
			// limit of ten.
			if (lines >= MAX_FIELDS) {
				break;
			}
			String value = scalar(field.getValue());
			if (value.isEmpty()) {
				continue;
			}
			if (out.length() > 0) {
				out.append('\n');
			}
			out.append(field.getKey()).append(": ").append(value);
			lines++;
		}
		return out.toString();
	}

	/**
	 * The record's own account of itself, when it gave one: its longest string substantial enough to
	 * be a description rather than a value.
	 */
	private static String prose(Map<String, Object> object) {
		String longest = "";
		for (Object value : object.values()) {
			if (value instanceof String s) {
				String text = plain(s);
				if (text.length() > longest.length()) {
					longest = text;
				}
			}
		}
		// A record whose longest string is under 120 characters counts as labels only; the caller
		// then falls back to its fields.
		if (longest.length() < PROSE_MIN) {
			return "";
		}
		return cut(longest, 0, Math.min(longest.length(), MAX));
	}

	/**
	 * The value's own words when it is a string, or a list of strings rendered as one value. Nested
	 * structure is dropped rather than recursed into: this is a summary of a record, not a dump of it.
	 */
	private static String scalar(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof String s) {
			// Field values cap at 160 characters; lists are joined first and then capped as a
			// whole.
			return trim(plain(s), FIELD_MAX);
		}
		if (value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		if (value instanceof List<?> items) {
			// A list of strings is a value in its own right; dropping it is what makes a result look
			// as though its source had nothing to say.
			StringBuilder joined = new StringBuilder();
			for (Object item : items) {
				// Nested maps and lists in a list are skipped rather than flattened, keeping each
				// field to one line.
				if (item instanceof Map || item instanceof List) {
					continue;
				}
				String rendered = scalar(item);
				if (rendered.isEmpty()) {
					continue;
				}
				if (joined.length() > 0) {
					joined.append(", ");
				}
				joined.append(rendered);
			}
			return trim(joined.toString(), FIELD_MAX);
		}
		return "";
	}

	/**
	 * The innermost object <em>carrying</em> a value that matches {@code id}.
	 *
	 * <p>
	 * Returning an enclosing record instead would render a description of other records under the
	 * wrong number. On several carriers, the first found wins.
	 * </p>
	 *
	 * @param exact
	 *        {@code true} to match a handle in full, {@code false} to accept it as a substring. The
	 *        substring form survives a model that shortened the handle it was given; the exact form
	 *        is what keeps such a model from borrowing a real handle's description by naming a
	 *        prefix of it.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> locate(Object node, String id, boolean exact) {
		if (node instanceof Map<?, ?> map) {
			// Descend before judging: the innermost carrier is the most specific one.
			for (Object value : map.values()) {
				Map<String, Object> hit = locate(value, id, exact);
				if (hit != null) {
					return hit;
				}
			}
			// Only scalar values match, so a record matches through its own id field, not through
			// a nested child that already failed above.
			for (Object value : map.values()) {
				if (matches(value, id, exact)) {
					return (Map<String, Object>) map;
				}
			}
		} else if (node instanceof List<?> items) {
			for (Object item : items) {
				Map<String, Object> hit = locate(item, id, exact);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	private static boolean matches(Object value, String id, boolean exact) {
		if (value == null || value instanceof Map || value instanceof List) {
			return false;
		}
		String text = String.valueOf(value);
		return exact ? text.equals(id) : text.contains(id);
	}

	/**
	 * Unwinds serialized JSON back into objects.
	 *
	 * <p>
	 * Agent result rows commonly carry a tree as a string whose content is itself JSON. Such strings
	 * are parsed, up to {@link #MAX_NESTING} levels deep.
	 * </p>
	 */
	private static Object unwrap(Object node, int depth) {
		// Depth only grows when a string parses into JSON; maps and lists pass the same depth on,
		// so four levels of string-in-string are unwound at most.
		if (depth > MAX_NESTING) {
			return node;
		}
		if (node instanceof String s) {
			Object nested = parse(s);
			// A string that is not JSON stays a string, so ordinary text values survive unchanged.
			return nested == null ? node : unwrap(nested, depth + 1);
		}
		if (node instanceof Map<?, ?> map) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				out.put(String.valueOf(entry.getKey()), unwrap(entry.getValue(), depth));
			}
			return out;
		}
		if (node instanceof List<?> items) {
			List<Object> out = new ArrayList<>(items.size());
			for (Object item : items) {
				out.add(unwrap(item, depth));
			}
			return out;
		}
		return node;
	}

	// ------------------------------------------------------------------
	// Opening passage
	// ------------------------------------------------------------------

	/**
	 * The opening of a document: what an annotation offers when nothing was quoted.
	 *
	 * <p>
	 * Anchored on a sentence or word boundary where one is found rather than a bare character
	 * count, so a reader is not asked to judge a relevance claim from a fragment.
	 * </p>
	 */
	public static String opening(String text) {
		String plain = plain(text);
		if (plain.isEmpty()) {
			return "";
		}
		// Ends at the last sentence end in the first 480 characters, else the last word break, so
		// a 1000-character text yields at most 480 plus an ellipsis.
		int end = sentenceEnd(plain, Math.min(plain.length(), MAX), 0);
		return cut(plain, 0, end);
	}

	// ------------------------------------------------------------------
	// Plain text
	// ------------------------------------------------------------------

	/**
	 * Plain text from a Markdown unit.
	 *
	 * <p>
	 * Links keep their label and drop their target; a bare address is left as an address, because a
	 * citation is precisely the moment a reader might want to go and look. Images keep their alt
	 * text; emphasis, headings, block quotes, list markers and code fences are removed. The
	 * confinement envelope tags are stripped but their <em>content</em> is kept.
	 * </p>
	 */
	public static String plain(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		String text = unescape(raw);
		// The agent's own confinement envelope is not page content and has no place in a citation.
		text = text.replaceAll(ENVELOPE, " ");
		// A code fence is a delimiter, not text; joined onto the next word it would turn into a
		// token. It is dropped on its own line rather than assumed to balance.
		text = text.replaceAll("(?m)^\\s*(```|~~~).*$", " ");
		// ![alt](url) and [label](url): keep the words, lose the address.
		text = text.replaceAll("!\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
		// Images run first; otherwise this pattern would take the alt text and leave a stray "!".
		text = text.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
		// Line-anchored block syntax.
		text = text.replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", " ");
		text = text.replaceAll("(?m)^\\s{0,3}>\\s?", " ");
		text = text.replaceAll("(?m)^\\s{0,3}([-*+]|\\d{1,3}[.)])\\s+", " ");
		// Inline emphasis. Double markers are consumed before single ones, so that
		// <code>**bold**</code> does not leave one asterisk behind.
		text = text.replaceAll("\\*\\*([^*]+)\\*\\*", "$1");
		text = text.replaceAll("__([^_\\n]+)__", "$1");
		text = text.replaceAll("~~([^~]+)~~", "$1");
		// The opening character must not be a space, so an arithmetic "a * b * c" keeps its
		// asterisks.
		text = text.replaceAll("\\*([^*\\s][^*]*?)\\*", "$1");
		text = text.replace("`", "");
		// A chunk boundary can cut a link's target in half, leaving
		// <code>[Label](https://site.example</code> with nothing left to render but a bracket. End
		// the text before the dangling bracket instead.
		text = text.replaceAll("\\s+", " ").trim();
		// Only the last bracket is checked, and only if no closing parenthesis follows it
		// anywhere and it is either unclosed or opens a link target; a closed bracket such as a
		// footnote marker is kept.
		int dangling = text.lastIndexOf('[');
		int closing = dangling < 0 ? -1 : text.indexOf(']', dangling);
		if (dangling >= 0 && text.indexOf(')', dangling) < 0
				&& (closing < 0 || text.startsWith("(", closing + 1))) {
			text = text.substring(0, dangling).trim();
		}
		return text;
	}

	// ------------------------------------------------------------------
	// Window mechanics
	// ------------------------------------------------------------------

	/**
	 * {@code around} an occurrence, grown to sentence boundaries rather than character by character,
	 * and capped at {@link #MAX} so that a document is never pasted into the conversation.
	 */
	private static String window(String text, int from, int to) {
		// Looks for a sentence start inside the 220 characters before the match, e.g. match at 500
		// searches from 280 up to 500.
		int start = sentenceStart(text, Math.max(0, from - MARGIN), from);
		int end = sentenceEnd(text, Math.min(text.length(), to + MARGIN), to);
		if (end - start > MAX) {
			// Over 480 characters, the end is pulled back to a boundary within start + 480; the
			// match end serves as the floor only while it still fits, so a long match can be
			// truncated.
			end = sentenceEnd(text, Math.min(text.length(), start + MAX), Math.min(to, start + MAX));
		}
		return cut(text, start, end);
	}

	/**
	 * {@code [start, end)} marked as cut where cut.
	 */
	private static String cut(String text, int start, int end) {
		String body = text.substring(start, end).trim();
		if (body.isEmpty()) {
			return "";
		}
		// Ellipses are added only at ends actually cut off, so a whole text comes back unmarked.
		return (start > 0 ? ELLIPSIS + " " : "") + body + (end < text.length() ? " " + ELLIPSIS : "");
	}

	/**
	 * A sentence boundary at or after {@code at}, before {@code limit}; else the next word start
	 * before {@code limit}; else {@code at} itself.
	 */
	private static int sentenceStart(String text, int at, int limit) {
		if (at <= 0) {
			return 0;
		}
		for (int i = at; i < limit; i++) {
			if (endsSentence(text, i)) {
				return skipSpace(text, i + 1);
			}
		}
		// No boundary close enough: fall back to the first whole word, which is better than a
		// sentence fragment and never mid-token.
		int space = text.indexOf(' ', at);
		return space >= 0 && space < limit ? skipSpace(text, space) : at;
	}

	/**
	 * A sentence boundary at or before {@code at}, no earlier than {@code limit}; else the last word
	 * end after {@code limit}; else {@code at} itself.
	 */
	private static int sentenceEnd(String text, int at, int limit) {
		if (at >= text.length()) {
			return text.length();
		}
		for (int i = at - 1; i >= limit; i--) {
			if (endsSentence(text, i)) {
				return i + 1;
			}
		}
		int space = text.lastIndexOf(' ', at);
		// Must be strictly past the limit, so the end never moves back onto the start of the
		// match.
		return space > limit ? space : at;
	}

	private static boolean endsSentence(String text, int at) {
		if (at < 0 || at >= text.length()) {
			return false;
		}
		char c = text.charAt(at);
		if (c != '.' && c != '!' && c != '?' && c != '\u2026') {
			return false;
		}
		// "3.1415" is not a sentence; a full stop followed by a space or the end is.
		return at + 1 >= text.length() || text.charAt(at + 1) == ' ';
	}

	private static int skipSpace(String text, int at) {
		int i = at;
		while (i < text.length() && text.charAt(i) == ' ') {
			i++;
		}
		return i;
	}

	private static String trim(String text, int max) {
		if (text.length() <= max) {
			return text;
		}
		int space = text.lastIndexOf(' ', max);
		// Breaks at a space only if it keeps more than half; e.g. for 160 a space at 70 is ignored
		// and the text is cut at 160 mid-word.
		int end = space > max / 2 ? space : max;
		return text.substring(0, end).trim() + " " + ELLIPSIS;
	}

	/**
	 * Undoes JSON string escaping, since the passage a citation quotes was read out of serialized
	 * text and will be matched back against it.
	 */
	private static String unescape(String raw) {
		if (raw.indexOf('\\') < 0) {
			return raw;
		}
		StringBuilder out = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c != '\\' || i + 1 >= raw.length()) {
				out.append(c);
				continue;
			}
			i++;
			char next = raw.charAt(i);
			switch (next) {
				// Control escapes collapse to newline or space, since plain() folds all whitespace
				// later anyway.
				case 'n', 'r' -> out.append('\n');
				case 't', 'f', 'b' -> out.append(' ');
				case '\\', '"', '/' -> out.append(next);
				case 'u' -> {
					// Needs four characters after 'u'; a short or non-hex sequence is kept
					// literally instead of dropping characters.
					if (i + 4 < raw.length()) {
						try {
							out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
							i += 4;
						} catch (NumberFormatException notHex) {
							out.append('\\').append(next);
						}
					} else {
						out.append('\\').append(next);
					}
				}
				// Unknown escapes keep the backslash, so a non-JSON backslash in ordinary text is
				// not lost.
				default -> out.append('\\').append(next);
			}
		}
		return out.toString();
	}

	/**
	 * The string in {@code blob} that carries {@code passage}.
	 *
	 * <p>
	 * A passage is copied out of exactly one recorded value; searching the serialized document
	 * instead would interleave it with quotes and braces, and the "surrounding" context a reader is
	 * shown would be markup rather than what the agent saw. When the blob does not parse or no string
	 * in it carries the passage, the whole blob is used.
	 * </p>
	 */
	private static String stringHolding(String blob, String passage) {
		Object tree = parse(blob);
		String found = tree == null ? null : stringHolding(tree, passage);
		return found == null ? blob : found;
	}

	private static String stringHolding(Object node, String passage) {
		if (node instanceof String s) {
			// The raw passage is matched against the parsed string, so escaped evidence matches
			// only if the model copied the unescaped text.
			return s.contains(passage) ? s : null;
		}
		if (node instanceof Map<?, ?> map) {
			for (Object value : map.values()) {
				String hit = stringHolding(value, passage);
				if (hit != null) {
					return hit;
				}
			}
		} else if (node instanceof List<?> items) {
			for (Object item : items) {
				String hit = stringHolding(item, passage);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/**
	 * The tree a serialized result holds, or {@code null} when it is not JSON.
	 */
	private static Object parse(String blob) {
		// Envelope tags are stripped first so wrapped JSON still begins with a brace or bracket
		// and is recognised.
		String trimmed = blob.replaceAll(ENVELOPE, " ").trim();
		if (trimmed.isEmpty() || (trimmed.charAt(0) != '{' && trimmed.charAt(0) != '[')) {
			return null;
		}
		try {
			return JsonTree.parseValue(trimmed);
		} catch (IOException | RuntimeException unparseable) {
			return null;
		}
	}

}
