package com.cyrarix.tl.ai.core.scripting;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

/**
 * Conversions between Markdown and HTML.
 */
public final class Converters {

	private static final MutableDataSet OPTIONS = new MutableDataSet()
		.set(HtmlRenderer.ESCAPE_HTML, Boolean.TRUE)
		.set(HtmlRenderer.SUPPRESS_HTML, Boolean.FALSE);

	private static final Parser PARSER = Parser.builder(OPTIONS).build();

	private static final HtmlRenderer RENDERER = HtmlRenderer.builder(OPTIONS).build();

	private static final FlexmarkHtmlConverter HTML_TO_MARKDOWN = FlexmarkHtmlConverter.builder().build();

	private Converters() {
		// Utility.
	}

	/**
	 * The given Markdown as HTML. Raw HTML in the Markdown is escaped, so the result is safe to
	 * serve.
	 */
	public static String markdownToHtmlString(String markdown) {
		return RENDERER.render(PARSER.parse(markdown == null ? "" : markdown));
	}

	/**
	 * The given HTML as Markdown.
	 */
	public static String htmlToMarkdown(String html) {
		return HTML_TO_MARKDOWN.convert(html == null ? "" : html);
	}
}
