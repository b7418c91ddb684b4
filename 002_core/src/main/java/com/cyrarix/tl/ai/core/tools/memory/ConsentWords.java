package com.cyrarix.tl.ai.core.tools.memory;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whole-word matching for the consent words, ignoring case, accents and runs of whitespace.
 *
 * <p>
 * Both the text and the words go through the same reduction before they are compared.
 * </p>
 */
public class ConsentWords {

	/** The combining marks, which carry the accents once the text is decomposed. */
	private static final Pattern MARKS = Pattern.compile("\\p{M}+");

	/** Runs of whitespace. */
	private static final Pattern SPACES = Pattern.compile("\\s+");

	private ConsentWords() {
		// Utility class.
	}

	/**
	 * Whether the text uses one of the given words.
	 *
	 * @param text
	 *        The text to look into; <code>null</code> or blank never matches.
	 * @param words
	 *        The words to look for; <code>null</code> or empty never matches.
	 * @return Whether the text contains one of the words as a whole word.
	 */
	public static boolean uses(String text, List<String> words) {
		if (text == null || text.isBlank() || words == null || words.isEmpty()) {
			return false;
		}
		// The text is reduced once here, and each word separately below, so both sides go through
		// the same case, accent and whitespace folding before they are compared.
		String haystack = normalize(text);
		for (String word : words) {
			if (word != null && !word.isBlank() && contains(haystack, normalize(word))) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String haystack, String word) {
		// A word made only of combining marks reduces to nothing and must not match everywhere.
		if (word.isEmpty()) {
			return false;
		}
		// A letter or digit may not touch the word on either side, so "no" does not match inside
		// "nothing" or "no2". Pattern.quote keeps dots or brackets in a configured word literal.
		Matcher sandwiched = Pattern.compile(
			"(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])").matcher(haystack);
		return sandwiched.find();
	}

	/**
	 * Plain lower case text without accents and with single spaces.
	 */
	private static String normalize(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		String withoutMarks = MARKS.matcher(decomposed).replaceAll("");
		// Lower-casing comes after the marks are dropped, and stripping comes last, so a text that
		// is only whitespace ends up empty.
		return SPACES.matcher(withoutMarks).replaceAll(" ").toLowerCase(Locale.ROOT).strip();
	}
}
