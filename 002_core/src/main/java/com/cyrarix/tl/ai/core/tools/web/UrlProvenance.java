/*
 * Gates web addresses per run: refusal says whether an address may be opened, record and
 * recordAllIn add addresses to the run's seen set, and typed notes text typed into a page. Every
 * method reaches the seen set through the ReadingList that ReadingListBinding currently returns
 * and does nothing when there is none. Whether a run is restricted is decided on each call from
 * the current RunInfo and the WebToolsService scope, so checking and recording are skipped
 * together for unrestricted runs.
 */
package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.tl.ai.core.citation.Finding;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.core.citation.SeenUrls;
import com.cyrarix.tl.ai.core.execution.RunInfoBinding;
import com.cyrarix.tl.ai.tool.api.RunInfo;

/**
 * Restricts the web addresses a run may open to those it was given: by its task or the user, by a
 * web search, or by a link on a page read in this run.
 *
 * <p>
 * The addresses seen are kept in the {@link SeenUrls} of the run's {@link ReadingList}. Which runs
 * are restricted is configured by {@link UrlProvenanceScope}.
 * </p>
 */
public final class UrlProvenance {

	/** Message for a page that tried to navigate to an address this run was not given. */
	static final String NAVIGATION_REFUSED = "The page tried to open a web address that this run was not given:"
		+ " its task or the user did not give it, no web search returned it, and no page read in this run links to it."
		+ " So it was not opened. A link or form you use must lead to such an address; to open one, call"
		+ " browserNavigate with it exactly as it was given.";

	/** Message for a page that tried to submit a form after this run typed into a page. */
	static final String FORM_REFUSED = "The page tried to send form data, after this run typed into a page."
		+ " This run may not send what it typed to a web site, so nothing was sent."
		+ " Read the pages you need instead of submitting forms.";

	private UrlProvenance() {
		// Utility.
	}

	/**
	 * The error message for opening the given {@code url}, or {@code null} if the current run may
	 * open it.
	 */
	public static String refusal(String url) {
		SeenUrls seen = boundLedger();
		// A null ledger means the run is unrestricted or has no reading list, so any address may
		// be opened.
		if (seen == null || seen.contains(url)) {
			return null;
		}
		return "Error: this run may open only a web address that its task or the user gave,"
			+ " that a web search returned, or that a page read in this run links to."
			+ " The address you asked for is none of these, so it was not opened."
			+ " Use an address from one of these sources exactly as it was given;"
			+ " do not build or change an address yourself.";
	}

	/**
	 * Records the given {@code url} as known to the current run.
	 */
	public static void record(String url) {
		SeenUrls seen = boundLedger();
		// Skipped for unrestricted runs, so their seen set gets no addresses from here.
		if (seen != null) {
			seen.add(url);
		}
	}

	/**
	 * Records all addresses shown in the given page text as known to the current run.
	 */
	public static void recordAllIn(String pageText) {
		SeenUrls seen = boundLedger();
		if (seen != null && pageText != null) {
			// The text is Markdown: addresses in it may be escaped.
			seen.addAllShownIn(Finding.unescapeMarkdown(pageText));
		}
	}

	/**
	 * Records all addresses shown in the given page text, but only the first time the document
	 * with the given {@code documentKey} is seen in this run.
	 */
	public static void recordAllIn(String documentKey, String pageText) {
		SeenUrls seen = boundLedger();
		// firstLook is asked only for a restricted run, and pageText is scanned only when it
		// answers true.
		if (seen != null && seen.firstLook(documentKey)) {
			recordAllIn(pageText);
		}
	}

	/**
	 * Notes text that this run typed into a page.
	 */
	public static void typed(String text) {
		// Uses ledger rather than boundLedger, so typed text is noted even for a run that is not
		// restricted.
		SeenUrls seen = ledger();
		if (seen != null) {
			seen.typed(text);
		}
	}

	/** The addresses known to the current run, or {@code null} if the run is not restricted. */
	static SeenUrls boundLedger() {
		SeenUrls seen = ledger();
		// Needs both a reading list and a restricted run; if either is missing, the result is
		// null.
		return seen == null || !appliesTo(RunInfoBinding.current()) ? null : seen;
	}

	private static SeenUrls ledger() {
		ReadingList list = ReadingListBinding.current();
		return list == null ? null : list.seenUrls();
	}

	/**
	 * Whether the given run is restricted, according to the configured {@link UrlProvenanceScope}
	 * ({@link UrlProvenanceScope#SUBAGENTS} if no {@link WebToolsService} is active).
	 */
	static boolean appliesTo(RunInfo run) {
		// A missing or unknown run is never restricted.
		if (run == null || !run.isKnown()) {
			return false;
		}
		WebToolsService service = WebToolsService.getInstance();
		// With no active service, only subagents are restricted.
		UrlProvenanceScope scope = service == null ? UrlProvenanceScope.SUBAGENTS : service.getUrlProvenance();
		return switch (scope) {
			case OFF -> false;
			// Example: a top-level run with depth 0 is free, and a subagent it starts with depth 1
			// is restricted.
			case SUBAGENTS -> run.delegationDepth() > 0;
			case ALL -> true;
			// None of the three current constants reaches this branch.
			default -> throw new IllegalArgumentException("No such scope: " + scope);
		};
	}

}
