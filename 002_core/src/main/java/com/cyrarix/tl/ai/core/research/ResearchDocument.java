package com.cyrarix.tl.ai.core.research;

import com.cyrarix.basic.IdentifierUtil;
import com.cyrarix.basic.StringServices;
import com.cyrarix.basic.io.binary.BinaryData;
import com.cyrarix.basic.io.binary.BinaryDataFactory;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.basic.xml.TagUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.layout.basic.DefaultDisplayContext;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.util.TLModelNamingConvention;
import com.cyrarix.tl.ai.core.ApplicationUrl;
import com.cyrarix.tl.ai.core.citation.CitationValidator;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.execution.model.impl.ResearchSourceBase;
import com.cyrarix.tl.ai.core.scripting.Converters;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.Resources;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a {@link ResearchRun} as a self-contained HTML report document for download.
 */
public final class ResearchDocument {

	/** The MIME type of the rendered report. */
	public static final String CONTENT_TYPE = "text/html; charset=utf-8";

	/** The file name the report is offered under. */
	public static final String FILE_NAME = "research-report.html";

	private ResearchDocument() {
		// Static only.
	}

	/** Renders the report for download, in the current locale and time zone. */
	public static BinaryData of(ResearchRun run) {
		String html = render(run, ThreadContext.getLocale(), ThreadContext.getTimeZone().toZoneId(),
			contextPath());
		return BinaryDataFactory.createBinaryData(html.getBytes(StandardCharsets.UTF_8), CONTENT_TYPE,
			FILE_NAME);
	}

	/** The context path of the web application, as links into it are written. */
	public static String contextPath() {
		if (DefaultDisplayContext.hasDisplayContext()) {
			HttpServletRequest request = DefaultDisplayContext.getDisplayContext().asRequest();
			if (request != null) {
				return request.getContextPath();
			}
		}
		return ApplicationUrl.contextPath();
	}

	/**
	 * Renders the report of the given run.
	 *
	 * @param run
	 *        the research run.
	 * @param locale
	 *        the locale of the ui labels and dates.
	 * @param zone
	 *        the time zone dates are formatted in.
	 * @param contextPath
	 *        the context path of the web application, as links into it are written.
	 */
	public static String render(ResearchRun run, Locale locale, ZoneId zone, String contextPath) {
		Resources resources = Resources.getInstance(locale);
		DateTimeFormatter dates = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
			.withLocale(locale).withZone(zone);
		String question = StringServices.nonNull(run.getQuestion());
		ReadingList cited = new ReadingList();
		Map<String, ResearchSource> byId = new HashMap<>();
		// The cited sources in the order of their footnote numbers, sources without one last.
		List<ResearchSource> sources = new ArrayList<>(run.getCitedSources());
		sources.sort(Comparator.comparing(ResearchSourceBase::getFootnote,
			Comparator.nullsLast(Comparator.naturalOrder())));
		for (ResearchSource source : sources) {
			ReadSource read = readSource(source, contextPath);
			cited.add(read);
			byId.put(read.reference(), source);
		}
		// The report is validated against the cited sources only, without confirmed passages.
		CitationValidator.Result validated = CitationValidator.validate(
			StringServices.nonNull(run.getReport()), cited, List.of());
		StringBuilder out = new StringBuilder();
		out.append("<!DOCTYPE html>\n");
		out.append("<html lang=\"").append(TagUtil.encodeXMLAttribute(locale.getLanguage()))
			.append("\">\n");
		out.append("<head>\n");
		out.append("<meta charset=\"utf-8\">\n");
		out.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
		// The question is the title of the document.
		out.append("<title>").append(TagUtil.encodeXML(question)).append("</title>\n");
		out.append("<style>").append(STYLE).append("</style>\n");
		out.append("</head>\n<body>\n<div class=\"report\">\n");
		// The question is repeated as the headline of the downloaded document.
		out.append("<p class=\"title download-only\"><strong>")
			.append(TagUtil.encodeXML(question)).append("</strong></p>\n");
		out.append("<p class=\"meta download-only\">");
		Date finished = run.getFinished();
		if (finished != null) {
			out.append(TagUtil.encodeXML(resources.getString(
				I18NConstants.REPORT_META__DATE.fill(dates.format(finished.toInstant())))));
		}
		TLClassifier effort = run.getEffort();
		if (effort != null) {
			out.append(" \u00b7 ")
				.append(TagUtil.encodeXML(resources
					.getString(TLModelNamingConvention.classifierKey(effort))));
		}
		out.append("</p>\n");
		if (run.getStatus() == TlAiExecutionFactory.getPARTIALResearchStatusClassifier()) {
			out.append("<p class=\"status\">")
				.append(TagUtil.encodeXML(resources.getString(I18NConstants.PARTIAL)))
				.append("</p>\n");
		}
		// Cited footnotes are marked in the text and turned into links after the markdown rendering.
		int count = validated.citations().size();
		String text = CitationValidator.replaceFootnotes(withoutTitle(validated.text(), question),
			count,
			n -> NOTE_START + Integer.toString(n) + NOTE_END);
		// The answer is the body of the document, below the question it answers.
		out.append("<div class=\"text\">\n")
			.append(footnotes(belowTitle(Converters.markdownToHtmlString(text)), count))
			.append("\n</div>\n");
		if (count > 0) {
			out.append("<h2>").append(TagUtil.encodeXML(resources.getString(I18NConstants.SOURCES)))
				.append("</h2>\n");
			out.append("<ol class=\"sources\">\n");
			for (Citation citation : validated.citations()) {
				out.append("<li id=\"source-").append(citation.index()).append("\">");
				entry(out, citation, byId.get(citation.id()), resources, dates);
				if (citation.passage() != null && !citation.passage().isEmpty()) {
					out.append("<blockquote>")
						.append(TagUtil.encodeXML(citation.passage()))
						.append("</blockquote>");
				}
				out.append("</li>\n");
			}
			out.append("</ol>\n");
		}
		out.append("</div>\n</body>\n</html>\n");
		return out.toString();
	}

	/** The source as a read, for the links and the report's source list. */
	private static ReadSource readSource(ResearchSource source, String contextPath) {
		Instant readAt = source.getReadAt() == null ? null : source.getReadAt().toInstant();
		String name = StringServices.nonNull(source.getDisplayName());
		// The stored kind is kept; without one, the kind follows from what the source refers to.
		ArchivedPage page = source.getPage();
		if (page != null) {
			String archive = contextPath + "/archived-page/" + page.getHandle();
			return new ReadSource(kind(source, "web"),
				page.getUrl(), name, page.getUrl(),
				PageArchive.text(page), archive, readAt);
		}
		TLObject object = source.getObject();
		if (object != null) {
			return new ReadSource(kind(source, "object"), ReadFilter.idOf(object), name, "",
				"", "", readAt);
		}
		// A source with neither page nor object is kept by its reference.
		String reference = StringServices.nonNull(source.getUrl());
		return new ReadSource(kind(source, ""), reference, name,
			ReadingList.isWebAddress(reference) ? reference : "", "", "", readAt);
	}

	/** The kind of the source, or the given fallback, when it kept none. */
	private static String kind(ResearchSource source, String fallback) {
		String kind = source.getKind();
		return kind == null || kind.isEmpty() ? fallback : kind;
	}

	/** A source as a reference-list entry: linked name, URL and reading time underneath. */
	private static void entry(StringBuilder out, Citation citation, ResearchSource source,
			Resources resources, DateTimeFormatter dates) {
		String url = StringServices.nonNull(citation.url());
		// Only web addresses are linked.
		link(out, url, StringServices.nonNull(citation.label()));
		out.append("<div class=\"where\">");
		String separator = "";
		if (!url.isEmpty()) {
			out.append(TagUtil.encodeXML(url));
			separator = " \u00b7 ";
		}
		Date readAt = source == null ? null : source.getReadAt();
		if (readAt != null) {
			out.append(separator).append(TagUtil.encodeXML(resources.getString(
				I18NConstants.READ_AT__DATE.fill(dates.format(readAt.toInstant())))));
			separator = " \u00b7 ";
		}
		String archive = StringServices.nonNull(citation.archiveUrl());
		if (!archive.isEmpty()) {
			out.append(separator)
				.append("<a href=\"").append(TagUtil.encodeXMLAttribute(archive))
				.append("\" target=\"_blank\" rel=\"noopener noreferrer\">")
				.append(TagUtil.encodeXML(resources.getString(I18NConstants.ARCHIVED_COPY)))
				.append("</a>");
		}
		out.append("</div>");
	}

	/** The report body, with every heading below the question's title level. */
	static String belowTitle(String html) {
		Matcher matcher = HEADING_TAG.matcher(html);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			int level = Integer.parseInt(matcher.group(2)) + 1;
			matcher.appendReplacement(out, "<" + matcher.group(1) + "h" + level);
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * The report's body without a leading heading that repeats the question, which is already
	 * the document's title.
	 */
	static String withoutTitle(String report, String question) {
		String text = report.stripLeading();
		Matcher heading = LEADING_HEADING.matcher(text);
		if (heading.lookingAt() && squeeze(heading.group(1))
			.equalsIgnoreCase(squeeze(question))) {
			return text.substring(heading.end()).stripLeading();
		}
		return report;
	}

	private static String squeeze(String text) {
		return text.replaceAll("\\s+", " ").strip();
	}

	/**
	 * Turns the footnote markers of the rendered HTML into links to the source list; numbers
	 * outside the source list stay plain text.
	 */
	private static String footnotes(String html, int count) {
		Matcher matcher = NOTE.matcher(html);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			int n = Integer.parseInt(matcher.group(1));
			String replacement = n < 1 || n > count
				? "[" + n + "]"
				: "<sup><a href=\"#source-" + n + "\">[" + n + "]</a></sup>";
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	private static void link(StringBuilder out, String url, String text) {
		if (ReadingList.isWebAddress(url)) {
			out.append("<a href=\"").append(TagUtil.encodeXMLAttribute(url))
				.append("\" target=\"_blank\" rel=\"noopener noreferrer\">")
				.append(TagUtil.encodeXML(text))
				.append("</a>");
		} else {
			out.append(TagUtil.encodeXML(text));
		}
	}

	/**
	 * The display name of a source: the archived page's title or address, the object's label,
	 * or the kept title or reference.
	 */
	public static String name(ResearchSource source, Resources resources) {
		ArchivedPage page = source.getPage();
		if (page != null) {
			return nonBlank(page.getTitle(), page.getUrl());
		}
		TLObject object = source.getObject();
		if (object != null) {
			return MetaLabelProvider.INSTANCE.getLabel(object);
		}
		String title = nonBlank(source.getTitle(), source.getUrl());
		if (title.isEmpty()) {
			return resources.getString(I18NConstants.DELETED_PAGE);
		}
		// A reference that identifies an object, whose object is gone, names a deleted object.
		return isObjectId(source.getUrl()) ? deleted(title, resources) : title;
	}

	/**
	 * Whether the reference is the identifier of a concrete object (the {@code type:id}
	 * form of a kept object link) rather than a URL or a free name.
	 */
	static boolean isObjectId(String reference) {
		if (reference == null) {
			return false;
		}
		int colon = reference.indexOf(':');
		if (colon <= 0 || colon == reference.length() - 1) {
			return false;
		}
		try {
			if (PersistencyLayer.getKnowledgeBase().getMORepository().getTypeOrNull(
				reference.substring(0, colon)) == null) {
				return false;
			}
			return IdentifierUtil.fromExternalForm(reference.substring(colon + 1)) != null;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	private static String nonBlank(String value, String fallback) {
		return value == null || value.isBlank() ? StringServices.nonNull(fallback) : value;
	}

	/** The given name, flagged as the name of a deleted object. */
	private static String deleted(String name, Resources resources) {
		return resources.getString(I18NConstants.DELETED__NAME.fill(name));
	}

	private static final Pattern LEADING_HEADING = Pattern.compile("#{1,6}[ \\t]+(.+?)[ \\t#]*(?:\\R|$)");

	private static final Pattern HEADING_TAG = Pattern.compile("<(/?)h([1-6])");

	private static final char NOTE_START = '\uE000';

	private static final char NOTE_END = '\uE001';

	private static final Pattern NOTE = Pattern.compile(NOTE_START + "(\\d+)" + NOTE_END);

	private static final String STYLE = """
		:root { color-scheme: light; }
		body { font: 16px/1.6 -apple-system, "Segoe UI", Roboto, "Helvetica Neue", Arial, sans-serif;
			color: #1d2430; background: #ffffff; margin: 0; }
		.report { max-width: 46rem; margin: 0 auto; padding: 2rem 1.5rem 3rem; }
		.title { font-size: 1.5rem; line-height: 1.3; margin: 0 0 .25rem; }
		h2 { font-size: 1.15rem; margin: 2rem 0 .75rem; padding-bottom: .25rem; border-bottom: 1px solid #dde2ea; }
		.meta { color: #5b6573; font-size: .875rem; margin: 0 0 1.5rem; }
		.status { background: #fff4d6; border-left: 3px solid #d39b00; padding: .5rem .75rem; font-size: .9rem; }
		a { color: #0b5cad; }
		sup a { text-decoration: none; padding: 0 .1em; }
		ol.sources { padding-left: 1.5rem; }
		ol.sources li { margin-bottom: .75rem; }
		.where { color: #5b6573; font-size: .8rem; overflow-wrap: anywhere; }
		blockquote { margin: .35rem 0 0; padding: .25rem .75rem; border-left: 3px solid #dde2ea; color: #3b4452; }
		table { border-collapse: collapse; } td, th { border: 1px solid #dde2ea; padding: .25rem .5rem; }
		@media print { .report { max-width: none; padding: 0; } }
		""";

}
