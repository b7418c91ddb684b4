package com.cyrarix.tl.ai.index.lucene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Restriction of a search, applied to the word side and the meaning side alike.
 * 
 * @param types
 *        Qualified type names of which one must be among the chunk's types; empty for all types.
 * @param scopes
 *        Ids of the scopes of which one must be among the chunk's scopes; {@code null} for no
 *        restriction, empty for none readable.
 * @param keywords
 *        Per keyword the values of which the chunk must carry one.
 * @param excluded
 *        Ids of objects that never match.
 * @param unscopedTypes
 *        Types whose objects pass a scope restriction without a scope.
 */
public record IndexFilter(Set<String> types, Set<String> scopes, Map<String, Set<String>> keywords,
		Set<String> excluded, Set<String> unscopedTypes) {

	/** No restriction. */
	public static final IndexFilter NONE = new IndexFilter(Set.of(), null, Map.of(), Set.of());

	/**
	 * Creates a filter without unscoped types.
	 */
	public IndexFilter(Set<String> types, Set<String> scopes, Map<String, Set<String>> keywords,
			Set<String> excluded) {
		this(types, scopes, keywords, excluded, Set.of());
	}

	/**
	 * This filter restricted to the given scopes.
	 */
	public IndexFilter withScopes(Set<String> readable) {
		return withScopes(readable, Set.of());
	}

	/**
	 * This filter restricted to the given scopes, letting objects of the unscoped types pass
	 * without a scope.
	 */
	public IndexFilter withScopes(Set<String> readable, Set<String> unscoped) {
		return new IndexFilter(types, Set.copyOf(readable), keywords, excluded, Set.copyOf(unscoped));
	}

	/**
	 * This filter, additionally excluding the given objects.
	 */
	public IndexFilter excluding(Set<String> objects) {
		Set<String> all = new HashSet<>(excluded);
		all.addAll(objects);
		return new IndexFilter(types, scopes, keywords, all, unscopedTypes);
	}

	/**
	 * The Lucene query selecting the chunks that pass, {@code null} when every chunk passes.
	 */
	public Query query() {
		BooleanQuery.Builder result = new BooleanQuery.Builder();
		boolean restricted = false;
		if (!types.isEmpty()) {
			result.add(terms(IndexSchema.TYPE, types), Occur.FILTER);
			restricted = true;
		}
		if (scopes != null) {
			if (scopes.isEmpty() && unscopedTypes.isEmpty()) {
				return new MatchNoDocsQuery("No readable scope.");
			}
			BooleanQuery.Builder scoped = new BooleanQuery.Builder();
			if (!scopes.isEmpty()) {
				scoped.add(terms(IndexSchema.SCOPE, scopes), Occur.SHOULD);
			}
			if (!unscopedTypes.isEmpty()) {
				scoped.add(terms(IndexSchema.TYPE, unscopedTypes), Occur.SHOULD);
			}
			result.add(scoped.build(), Occur.FILTER);
			restricted = true;
		}
		for (Map.Entry<String, Set<String>> keyword : keywords.entrySet()) {
			if (keyword.getValue().isEmpty()) {
				return new MatchNoDocsQuery("No value of keyword " + keyword.getKey() + ".");
			}
			result.add(terms(IndexSchema.keywordField(keyword.getKey()), keyword.getValue()), Occur.FILTER);
			restricted = true;
		}
		if (!excluded.isEmpty()) {
			if (!restricted) {
				result.add(new MatchAllDocsQuery(), Occur.FILTER);
			}
			result.add(terms(IndexSchema.OBJECT, excluded), Occur.MUST_NOT);
			restricted = true;
		}
		return restricted ? result.build() : null;
	}

	private static Query terms(String field, Set<String> values) {
		List<BytesRef> terms = new ArrayList<>(values.size());
		for (String value : values) {
			terms.add(new BytesRef(value));
		}
		return new TermInSetQuery(field, terms);
	}
}
