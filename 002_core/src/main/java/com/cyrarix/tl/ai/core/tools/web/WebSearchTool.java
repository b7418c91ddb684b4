/*
 * The webSearch tool checks the model's arguments, makes sure the configured engine supports the
 * filters asked for, and narrows the domains to what the account's browsing policy permits. It
 * then runs the engine search and renders the hits as an untrusted Markdown envelope. Every
 * failure comes back as text starting with "Error:" instead of an exception. Rendering records
 * each hit URL with UrlProvenance so that a later fetch may open it.
 */
package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.agent.RunCancellationBinding;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Tool that asks the configured {@link WebSearchEngine} and lists its hits, confined to the
 * domains the {@link BrowsingPolicy} of the current account allows.
 */
public class WebSearchTool {

	/** The number of hits when the model names none. */
	private static final int DEFAULT_COUNT = 5;

	@ToolMethod(description = "Search the web and return a list of hits (title, URL and a short excerpt), "
		+ "possibly with a summary answer. Use webFetch on a hit's URL to read the page itself.",
		mode = ToolMode.READ, group = "egress", marking = AnswerMarking.TOOL)
	public String webSearch(
			@P("The search phrase.") String query,
			@P(value = "Optional: only hits from these domains, such as example.com.", required = false)
			List<String> includeDomains,
			@P(value = "Optional: no hits from these domains.", required = false) List<String> excludeDomains,
			@P(value = "Optional: how many hits to return, 1 to " + WebSearchQuery.MAX_COUNT + " (default "
				+ DEFAULT_COUNT + ").", required = false) Integer count,
			@P(value = "Optional: only hits from the past day, week, month or year.", required = false)
			String freshness,
			@P(value = "Optional: a language code such as en; only hits in that language.", required = false)
			String language) {
		// The checks run in this order: query, engine, freshness, language, then policy, so the
		// first one that fails decides the error text.
		if (query == null || query.isBlank()) {
			return "Error: query is required.";
		}
		WebToolsService service = WebToolsService.getInstance();
		WebSearchEngine engine = service == null ? null : service.getSearchEngine();
		if (engine == null) {
			return "Error: web search is not configured in this application.";
		}
		Freshness window = null;
		if (freshness != null && !freshness.isBlank()) {
			// A freshness word that Freshness.of does not recognise yields null here and is
			// refused, not ignored.
			window = Freshness.of(freshness);
			if (window == null) {
				return "Error: freshness must be one of day, week, month or year.";
			}
			if (!engine.supportsFreshness()) {
				return "Error: the configured search engine cannot filter by freshness; search without it.";
			}
		}
		String lang = language == null || language.isBlank() ? null : language.strip();
		if (lang != null && !engine.supportsLanguage()) {
			return "Error: the configured search engine cannot filter by language; search without it.";
		}
		BrowsingPolicy policy = WebToolsService.currentPolicy();
		List<String> include = domains(includeDomains);
		// For a bounded policy, the model's include list is intersected with the allowed domains,
		// e.g. [a.com, b.com] with allowed [b.com] gives [b.com]; an empty list from the model
		// takes the whole allowed list.
		if (policy.bounded()) {
			List<String> allowed = policy.allowedSearchDomains();
			if (include.isEmpty()) {
				include = allowed;
			} else {
				include.retainAll(allowed);
				if (include.isEmpty()) {
					return "Error: none of the given domains is allowed for your role; allowed: "
						+ policy.describeAllowed() + ".";
				}
			}
			// Also catches a bounded policy whose allowed list is itself empty, where the branch
			// above assigned that empty list.
			if (include.isEmpty()) {
				return "Error: your role may not reach any web site (" + policy.describeAllowed() + ").";
			}
		}
		// The policy's blocked domains are excluded whether or not the policy is bounded; the
		// ordered set drops duplicates.
		Set<String> exclude = new LinkedHashSet<>(domains(excludeDomains));
		exclude.addAll(policy.blockedSearchDomains());
		// Clamps the count, e.g. null gives 5, 0 or negative gives 1, and anything above MAX_COUNT
		// gives MAX_COUNT.
		int hits = Math.max(1, Math.min(count == null ? DEFAULT_COUNT : count.intValue(), WebSearchQuery.MAX_COUNT));
		WebSearchQuery request =
			new WebSearchQuery(query.strip(), List.copyOf(include), List.copyOf(exclude), hits, window, lang);
		try {
			WebSearchResults results = RunCancellationBinding.whileBlocked(() -> engine.search(request));
			return render(query.strip(), results);
		} catch (CancellationException ex) {
			return "Error: web search was cancelled.";
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so that code further up still sees the interruption.
			Thread.currentThread().interrupt();
			return "Error: web search was interrupted.";
		} catch (Exception ex) {
			Logger.error("Web search failed: " + ex.getMessage(), ex, WebSearchTool.class);
			return "Error: web search failed: " + ex.getMessage();
		}
	}

	/**
	 * The hits as Markdown, wrapped as untrusted search results; each hit's URL is recorded as
	 * given to the run, so that it may be fetched.
	 */
	private static String render(String query, WebSearchResults results) {
		StringBuilder body = new StringBuilder();
		if (results.answer() != null) {
			body.append("Summary: ").append(results.answer()).append("\n\n");
		}
		// The summary line may still appear above "No results." when the engine gives an answer
		// without hits.
		if (results.hits().isEmpty()) {
			body.append("No results.");
		}
		int n = 1;
		for (WebSearchHit hit : results.hits()) {
			body.append(n++).append(". [").append(hit.title()).append("](").append(hit.url()).append(")\n");
			if (hit.snippet() != null && !hit.snippet().isBlank()) {
				body.append("   ").append(hit.snippet().strip()).append('\n');
			}
			if (hit.content() != null && !hit.content().isBlank()) {
				body.append("   Content: ").append(hit.content().strip()).append('\n');
			}
			body.append('\n');
			// Each listed URL is marked as given to the run, so runs limited by provenance may
			// fetch it afterwards.
			UrlProvenance.record(hit.url());
		}
		return UntrustedEnvelope.SEARCH_RESULTS.wrap("web search: " + query, body.toString().strip());
	}

	private static List<String> domains(List<String> given) {
		List<String> result = new ArrayList<>();
		if (given != null) {
			for (String domain : given) {
				// Normalising drops unusable entries and merges spellings, e.g. "Example.COM." and
				// "example.com" become one entry.
				String host = UrlSafety.normalizeHost(domain);
				if (host != null && !result.contains(host)) {
					result.add(host);
				}
			}
		}
		return result;
	}

}
