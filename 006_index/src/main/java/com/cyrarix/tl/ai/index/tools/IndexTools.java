/*
 * Serves the tools "search" and "similar". Each call fetches the index from the supplier and takes
 * the read security from the call's context. It builds a SearchRequest from whichever optional
 * arguments were given and passes request and security to the index, then renders the returned
 * Hits as numbered plain text. Neither tool keeps state between calls, so both may run in
 * parallel.
 */
package com.cyrarix.tl.ai.index.tools;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.AiIndexService;
import com.cyrarix.tl.ai.index.query.Hit;
import com.cyrarix.tl.ai.index.query.Hits;
import com.cyrarix.tl.ai.index.query.SearchMode;
import com.cyrarix.tl.ai.index.query.SearchRequest;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The tools "search" and "similar" over the AI index, run with the read rights of the run's
 * principal.
 */
public class IndexTools {

	/**
	 * A keyword filter of a search.
	 * 
	 * @param keyword
	 *        The name of the keyword.
	 * @param values
	 *        The values of which a hit must carry one.
	 */
	public record KeywordFilter(String keyword, List<String> values) {
	}

	/**
	 * Called anew on every tool call, so each call uses whatever index the supplier yields at that
	 * moment.
	 */
	private final Supplier<AiIndex> _index;

	/**
	 * Creates the tools over the index of the {@link AiIndexService}.
	 */
	public IndexTools() {
		// The lambda defers the AiIndexService lookup until the first tool call instead of doing
		// it at construction.
		this(() -> AiIndexService.getInstance().index());
	}

	/**
	 * Creates the tools over the given index.
	 */
	public IndexTools(Supplier<AiIndex> index) {
		_index = index;
	}

	/**
	 * Searches the indexed texts by words and meaning.
	 */
	@ToolMethod(name = "search", mode = ToolMode.READ, concurrencySafe = true, group = "data.read", description = {
		"Searches the texts of the application's objects by words (German and English) and by meaning.",
		"Returns the best objects with the passage that matched, its part and page, and the object id for further tools." })
	public String search(
			@P("The words or the question to search for.") String query,
			@P(value = "Qualified names of the types to search, e.g. 'module:Type'; all indexed types if empty.", required = false) List<String> types,
			@P(value = "HYBRID (words and meaning, the default), WORDS (exact terms and ids) or MEANING (paraphrases).", required = false) SearchMode mode,
			@P(value = "Keyword filters: each hit carries one of the values of every filter.", required = false) List<KeywordFilter> filters,
			@P(value = "Ids of the scope objects to search in; all readable scopes if empty.", required = false) List<String> scopes,
			@P(value = "The most hits, 10 if not given.", required = false) Integer limit,
			ToolExecutionContext context) {
		// The same security is used for the search itself.
		ModelSecurity security = ReadFilter.of(context).security();
		Hits hits = _index.get().search(request(query, types, mode, filters, scopes, limit), security);
		return render("Search for \"" + query + "\"", hits);
	}

	/**
	 * Finds objects similar to a given one.
	 */
	@ToolMethod(name = "similar", mode = ToolMode.READ, concurrencySafe = true, group = "data.read", description = {
		"Finds the objects whose texts are most similar to those of the given object, the object itself excluded." })
	public String similar(
			@P("The id of the object to compare with.") String id,
			@P(value = "Qualified names of the types to search; all indexed types if empty.", required = false) List<String> types,
			@P(value = "HYBRID (the default), WORDS or MEANING.", required = false) SearchMode mode,
			@P(value = "The most hits, 10 if not given.", required = false) Integer limit,
			ToolExecutionContext context) {
		ModelSecurity security = ReadFilter.of(context).security();
		TLObject object;
		try {
			// An id that cannot be resolved under the principal's rights throws
			// IllegalArgumentException. That is caught here, so the index receives a null object
			// instead of the tool call failing.
			object = TidResolver.resolve(id, security);
		} catch (IllegalArgumentException ex) {
			object = null;
		}
		// No query, keyword filters or scopes are passed, so only types, mode and limit shape the
		// comparison.
		Hits hits = _index.get().similar(object, request(null, types, mode, null, null, limit), security);
		return render("Objects similar to " + id, hits);
	}

	/**
	 * Starts from SearchRequest.of(query) and applies only the arguments that are not null. The
	 * result of each with-method is reassigned, so omitted arguments keep the request's defaults.
	 */
	private static SearchRequest request(String query, List<String> types, SearchMode mode,
			List<KeywordFilter> filters, List<String> scopes, Integer limit) {
		SearchRequest request = SearchRequest.of(query);
		if (types != null) {
			// The copy into a LinkedHashSet drops duplicate type names and keeps their first-seen
			// order.
			request = request.withTypes(new LinkedHashSet<>(types));
		}
		if (mode != null) {
			request = request.withMode(mode);
		}
		if (filters != null) {
			Map<String, Set<String>> keywords = new LinkedHashMap<>();
			for (KeywordFilter filter : filters) {
				// Filters with the same keyword merge into one value set. For example,
				// status=[open] and status=[done] become status={open, done}. A filter with null
				// values still registers its keyword, but with no values.
				keywords.computeIfAbsent(filter.keyword(), k -> new LinkedHashSet<>())
					.addAll(filter.values() == null ? List.of() : filter.values());
			}
			request = request.withFilters(keywords);
		}
		if (scopes != null) {
			request = request.withScopes(new LinkedHashSet<>(scopes));
		}
		// A limit of 0 or below is ignored, like a missing one, leaving the request's default.
		if (limit != null && limit > 0) {
			request = request.withLimit(limit);
		}
		return request;
	}

	/**
	 * One numbered line per hit with its passage, the notice and the freshness of the index.
	 */
	private static String render(String title, Hits hits) {
		StringBuilder result = new StringBuilder();
		// Produces a header such as: Search for "x": 3 hits (hybrid search). When more hits exist
		// than were returned, a hint to narrow the search or raise the limit goes inside the
		// parentheses.
		result.append(title).append(": ").append(hits.hits().size()).append(" hits (")
			.append(hits.mode().name().toLowerCase()).append(" search").append(hits.moreAvailable()
				? "; more hits exist, narrow the search or raise the limit" : "").append(").\n");
		if (hits.notice() != null) {
			result.append("Notice: ").append(hits.notice()).append('\n');
		}
		// Hits are numbered from 1 in the order the index returned them.
		int n = 0;
		for (Hit hit : hits.hits()) {
			result.append('\n').append(++n).append(". ").append(ReadFilter.withId(hit.label(), hit.id()))
				.append(" (").append(hit.type()).append(", ").append(hit.part());
			// A page is shown only when the hit has a locator with a page above 0.
			if (hit.locator() != null && hit.locator().page() > 0) {
				result.append(", page ").append(hit.locator().page());
			}
			if (hit.stale()) {
				result.append(", changed since it was indexed");
			}
			result.append(")\n").append(hit.text()).append('\n');
		}
		result.append("\nThe index holds the data up to revision ").append(hits.indexedRevision());
		// Pending revisions are mentioned only when there are any, so an up-to-date index gives
		// just the revision sentence.
		if (hits.pendingRevisions() > 0) {
			result.append("; ").append(hits.pendingRevisions()).append(" newer revisions are not indexed yet");
		}
		result.append('.');
		return result.toString();
	}
}
