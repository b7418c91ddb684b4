package com.cyrarix.tl.ai.core.citation;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web addresses a run has seen: given by its task or the user, returned by a web search or
 * linked from a page it read. Thread-safe.
 */
public class SeenUrls {

	private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"'`()\\[\\]{}]+", Pattern.CASE_INSENSITIVE);

	/** A Markdown link or image target, which may hold parentheses. */
	private static final Pattern LINK_TARGET = Pattern.compile("\\]\\((https?://(?:[^\\s<>\"'()]|\\([^\\s<>\"'()]*\\))+)(?:\\s+\"[^\"]*\")?\\)",
		Pattern.CASE_INSENSITIVE);

	private static final String TRAILING_PUNCTUATION = ".,;:!?*_~";

	private final Set<String> _urls = new HashSet<>();

	private final Set<String> _looked = new HashSet<>();

	private final StringBuilder _typed = new StringBuilder();

	/** Whether the given address was seen. */
	public synchronized boolean contains(String url) {
		return url != null && _urls.contains(normalize(url));
	}

	/** Notes the given address as seen. */
	public synchronized void add(String url) {
		if (url != null && !url.isBlank()) {
			_urls.add(normalize(url));
		}
	}

	/** Notes every web address in the given text as seen. */
	public void addAllIn(String text) {
		if (text == null) {
			return;
		}
		Matcher matcher = URL.matcher(text);
		while (matcher.find()) {
			add(trim(matcher.group()));
		}
	}

	/**
	 * Notes every web address shown in the given page text (Markdown) as seen: link targets and
	 * addresses in the text.
	 */
	public void addAllShownIn(String markdown) {
		if (markdown == null) {
			return;
		}
		Matcher matcher = LINK_TARGET.matcher(markdown);
		while (matcher.find()) {
			add(matcher.group(1));
		}
		addAllIn(markdown);
	}

	/**
	 * Whether the document with the given key is looked at for the first time; it counts as looked
	 * at from now on.
	 */
	public synchronized boolean firstLook(String documentKey) {
		return _looked.add(documentKey);
	}

	/** Notes text that the run typed into a page. */
	public synchronized void typed(String text) {
		if (text != null) {
			_typed.append(text).append('\n');
		}
	}

	private static String trim(String url) {
		int end = url.length();
		while (end > 0 && TRAILING_PUNCTUATION.indexOf(url.charAt(end - 1)) >= 0) {
			end--;
		}
		return url.substring(0, end);
	}

	/** The address without fragment, so that a link to a section of a page counts as the page. */
	private static String normalize(String url) {
		String result = url.strip();
		int hash = result.indexOf('#');
		return hash < 0 ? result : result.substring(0, hash);
	}
}
