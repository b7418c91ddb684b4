package com.cyrarix.tl.ai.core.research;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.StringServices;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.citation.CitationValidator;
import com.cyrarix.tl.ai.core.citation.Finding;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.tool.api.ReadSource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * The report a research run delivers.
 *
 * <p>Only the cited sources earn a footnote number; the sources that were read along the way
 * travel with the report without one. The markdown is kept as it was given.</p>
 *
 * @param question
 *        the question the report answers.
 * @param effort
 *        the effort level of the run, as a {@code quick}, {@code standard} or {@code deep}
 *        classifier name.
 * @param plan
 *        the plan the researcher followed, or the empty string when none was given.
 * @param status
 *        the status of the report, as a {@code complete} or {@code partial} classifier name;
 *        {@link #COMPLETE} when none was given.
 * @param markdown
 *        the report text.
 * @param cited
 *        the sources earning a footnote number, in the order of the validated citations.
 * @param alsoRead
 *        the sources that were read but not cited. The footnote number is 0 for these.
 * @param findings
 *        the findings of the reading list.
 * @param leadRunId
 *        the identifier of the run that researched the report, or the empty string.
 * @param started
 *        the earliest moment a source was read, or the moment the report was composed when
 *        nothing was read earlier.
 * @param finished
 *        the moment the report was composed.
 */
public record ResearchReport(
		String question,
		String effort,
		String plan,
		String status,
		String markdown,
		List<Source> cited,
		List<Source> alsoRead,
		List<Finding> findings,
		String leadRunId,
		Instant started,
		Instant finished) {

	/** The status of a report composed to an end. */
	public static final String COMPLETE = "complete";

	/** The status of an incomplete report. */
	public static final String PARTIAL = "partial";

	/** The effort value of the quick path. */
	public static final String QUICK = "quick";

	/** The effort value of the standard path. */
	public static final String STANDARD = "standard";

	/** The effort value of the deep path. */
	public static final String DEEP = "deep";

	/** The statuses a report can carry. */
	public static final Set<String> STATUSES = Set.of(COMPLETE, PARTIAL);

	/** The effort values a report can carry. */
	public static final Set<String> EFFORTS = Set.of(QUICK, STANDARD, DEEP);

	/**
	 * A source of the report, cited or merely read.
	 *
	 * @param kind
	 *        the category of the source, e.g. {@code web} or {@code object}.
	 * @param reference
	 *        the reference the researcher read.
	 * @param title
	 *        the title of the source, or its reference when it has no title.
	 * @param url
	 *        the web address of the source, or the empty string for an object source.
	 * @param pageHandle
	 *        the handle of the archived snapshot, or the empty string for an object source.
	 * @param object
	 *        the TLObject of the source, or {@code null} unless it was an object source that
	 *        could be resolved.
	 * @param readAt
	 *        the moment the source was read.
	 * @param footnote
	 *        the 1-based footnote number, or 0 when the source was not cited in the report.
	 */
	public record Source(
			String kind,
			String reference,
			String title,
			String url,
			String pageHandle,
			TLObject object,
			Instant readAt,
			int footnote) {

		/** Whether the source was cited in the report. */
		public boolean isCited() {
			return footnote > 0;
		}
	}

	/**
	 * Composes the report of a finished loop.
	 *
	 * <p>Only the sources actually cited become footnotes, with the number of their citation.
	 * A source that was read but not cited does not earn a number; it travels with the report
	 * under {@link #alsoRead()}.</p>
	 */
	public static ResearchReport compose(String question, String markdown, String effort, String plan,
			String status, ReadingList read, Function<String, TLObject> objects, String leadRunId,
			Instant now) {
		CitationValidator.Result validated = CitationValidator.validate(markdown, read, List.of());

		List<Source> cited = new ArrayList<>();
		Set<String> citedKeys = new HashSet<>();
		for (Citation citation : validated.citations()) {
			ReadSource source = read.find(citation.id());
			if (source == null) {
				// Skip citations the reading list cannot resolve.
				continue;
			}
			cited.add(source(source, objects, citation.index()));
			citedKeys.add(key(source));
		}

		List<Source> alsoRead = new ArrayList<>();
		Instant started = now;
		for (ReadSource source : read.sources()) {
			if (source.readAt() != null && source.readAt().isBefore(started)) {
				started = source.readAt();
			}
			if (!citedKeys.contains(key(source))) {
				alsoRead.add(source(source, objects, 0));
			}
		}

		return new ResearchReport(
			question.strip(),
			lower(effort), StringServices.nonNull(plan).strip(),
			status == null || status.isBlank() ? COMPLETE : lower(status),
			markdown,
			cited,
			alsoRead,
			read.findings(),
			StringServices.nonNull(leadRunId),
			started,
			now);
	}

	private static Source source(ReadSource source, Function<String, TLObject> objects, int footnote) {
		String reference = source.reference();
		String title = source.title().isEmpty() ? reference : source.title();
		String kind = source.kind();
		if ("web".equals(kind) || !source.url().isEmpty()) {
			return new Source(kind, reference, title,
				source.url(), PageArchive.handleOf(source.archiveUrl()), null, source.readAt(), footnote);
		}
		return new Source(kind, reference, title, "", "", resolve(objects, source.reference()),
			source.readAt(), footnote);
	}

	private static TLObject resolve(Function<String, TLObject> objects, String id) {
		if (objects == null || id.isEmpty()) {
			return null;
		}
		try {
			return objects.apply(id);
		} catch (RuntimeException ex) {
			// The source is kept without its object.
			Logger.debug("Research source " + id + " is kept without its object: " + ex.getMessage(),
				ResearchReport.class);
			return null;
		}
	}

	/** The dedupe key of a source, taken from its reference. */
	static String key(ReadSource source) {
		return key(source.reference());
	}

	/** The dedupe key of a reference: stripped and in lower case. */
	static String key(String reference) {
		return reference == null ? "" : reference.strip().toLowerCase(Locale.ROOT);
	}

	private static String lower(String value) {
		return StringServices.nonNull(value).strip().toLowerCase(Locale.ROOT);
	}
}
