package com.cyrarix.tl.ai.index.script;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLType;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.security.ModelAccessRightsSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.AiIndexService;
import com.cyrarix.tl.ai.index.query.Hit;
import com.cyrarix.tl.ai.index.query.Hits;
import com.cyrarix.tl.ai.index.query.SearchMode;
import com.cyrarix.tl.ai.index.query.SearchRequest;
import com.cyrarix.util.TLContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * TL-Script functions over the AI index, run with the rights of the current user.
 * 
 * <p>
 * The options of a search are a dictionary: "types" (types or their qualified names), "filters"
 * (keyword to a value or a list of values; classifiers by their names), "scopes" (scope objects
 * or their ids), "mode" ("hybrid", "words" or "meaning") and "limit".
 * </p>
 */
public final class AiIndexScriptFunctions {

	/** The longest wait of a search for the index to hold the data committed before it. */
	private static final long WAIT_MILLIS = 10_000;

	private AiIndexScriptFunctions() {
		// Static only.
	}

	/**
	 * The objects whose texts match the query best, best first.
	 */
	public static List<TLObject> aiIndexSearch(String query, Map<String, ?> options) {
		return objects(AiIndexService.getInstance().index().search(current(request(query, options)), security()));
	}

	/**
	 * The objects whose texts are most similar to those of the given one, best first.
	 */
	public static List<TLObject> aiIndexSimilar(TLObject object, Map<String, ?> options) {
		return objects(AiIndexService.getInstance().index().similar(object, current(request(null, options)), security()));
	}

	/**
	 * The request, waiting for the index to hold what was committed before the script ran.
	 */
	private static SearchRequest current(SearchRequest request) {
		return request.withMinRevision(
			PersistencyLayer.getKnowledgeBase().getHistoryManager().getLastRevision(), WAIT_MILLIS);
	}

	private static ModelAccessRightsSecurity security() {
		return new ModelAccessRightsSecurity(TLContext.currentUser());
	}

	private static List<TLObject> objects(Hits hits) {
		List<TLObject> result = new ArrayList<>();
		for (Hit hit : hits.hits()) {
			result.add(hit.object());
		}
		return result;
	}

	/**
	 * The request of a search for the query with the given options.
	 */
	public static SearchRequest request(String query, Map<String, ?> options) {
		SearchRequest request = SearchRequest.of(query);
		if (options == null) {
			return request;
		}
		Object types = options.get("types");
		if (types != null) {
			request = request.withTypes(names(types));
		}
		Object filters = options.get("filters");
		if (filters instanceof Map<?, ?> map) {
			Map<String, Set<String>> keywords = new LinkedHashMap<>();
			for (Map.Entry<?, ?> filter : map.entrySet()) {
				keywords.put(String.valueOf(filter.getKey()), names(filter.getValue()));
			}
			request = request.withFilters(keywords);
		}
		Object scopes = options.get("scopes");
		if (scopes != null) {
			request = request.withScopes(names(scopes));
		}
		Object mode = options.get("mode");
		if (mode != null) {
			request = request.withMode(SearchMode.valueOf(mode.toString().toUpperCase(Locale.ROOT)));
		}
		if (options.get("limit") instanceof Number limit) {
			request = request.withLimit(limit.intValue());
		}
		return request;
	}

	/**
	 * The values as texts: classifiers by name, types by qualified name, other objects by id.
	 */
	private static Set<String> names(Object value) {
		Set<String> result = new LinkedHashSet<>();
		if (value instanceof Collection<?> many) {
			for (Object element : many) {
				result.addAll(names(element));
			}
		} else if (value instanceof TLClassifier classifier) {
			result.add(classifier.getName());
		} else if (value instanceof TLType type) {
			result.add(TLModelUtil.qualifiedName(type));
		} else if (value instanceof TLObject object) {
			String id = ReadFilter.idOf(object);
			if (id != null) {
				result.add(id);
			}
		} else if (value != null) {
			result.add(value.toString());
		}
		return result;
	}
}
