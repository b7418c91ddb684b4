package com.cyrarix.tl.ai.index.query;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Scopes a user may read, to restrict search results to.
 * 
 * The candidate scopes come from a TL-Script query.
 */
public final class ReadableScopes {

	private final QueryExecutor _script;

	/**
	 * Creates the reader.
	 * 
	 * @param script
	 *        The query returning the candidate scopes, or {@code null} if scopes do not
	 *        restrict the search.
	 */
	public ReadableScopes(Expr script) {
		if (script == null) {
			_script = null;
		} else {
			// Compiled once; each call of of() runs the query again.
			_script = QueryExecutor.compile(script);
			// Readability of the results is checked per user in of(ModelSecurity).
			_script.disableSecurity();
		}
	}

	/**
	 * Model identifiers of the scopes readable by {@code security}'s user; {@code null}
	 * means no scope restriction.
	 * 
	 * @see ReadFilter
	 */
	public Set<String> of(ModelSecurity security) {
		if (_script == null) {
			return null;
		}
		List<TLObject> candidates = new ArrayList<>();
		// Results are run without rights checks, so they must be filtered by the user next.
		collect(candidates, _script.execute());
		Set<String> result = new LinkedHashSet<>();
		for (TLObject scope : security.filterReadable(candidates)) {
			String id = ReadFilter.idOf(scope);
			// Scopes without a model identifier are dropped as they cannot match the indexed scope
			// field.
			if (id != null) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Nested collections are flattened; null and other values are ignored.
	 */
	private static void collect(List<TLObject> result, Object value) {
		if (value instanceof TLObject object) {
			result.add(object);
		} else if (value instanceof Collection<?> many) {
			for (Object element : many) {
				collect(result, element);
			}
		}
		// Everything else is not a scope object.
	}
}
