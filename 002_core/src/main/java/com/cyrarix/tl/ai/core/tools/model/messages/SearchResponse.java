/*
 * Holds the reply to a search: a result count, a list of SearchResult entries and an error string.
 * It converts them to and from JSON under fixed property names. Callers build one with create()
 * and the chained setters, or parse one with readSearchResponse, which fills a fresh instance.
 * writeTo serializes it, and writeFields emits resultCount, results and error in that order. The
 * reflective get and set give generic code access to the same three properties by name. The count
 * is stored on its own and is never derived from, or checked against, the size of the results
 * list.
 */
package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResponse extends AbstractDataObject implements ReflectiveDataObject {
	public static final String SEARCH_RESPONSE__TYPE = "SearchResponse";
	public static final String RESULT_COUNT__PROP = "resultCount";
	public static final String RESULTS__PROP = "results";
	public static final String ERROR__PROP = "error";
	public static SearchResponse create() {
		return new SearchResponse();
	}
	/**
	 * A freshly created response holds zero, an empty list and an empty string.
	 */
	private int _resultCount = 0;
	/**
	 * The list reference never changes; setResults copies the given elements into it, so the
	 * caller's list is not kept and later edits to it have no effect here.
	 */
	private final List<SearchResult> _results = new ArrayList<>();
	private String _error = "";
	protected SearchResponse() {
	}
	public final int getResultCount() {
		return _resultCount;
	}
	public SearchResponse setResultCount(int value) {
		internalSetResultCount(value);
		return this;
	}
	protected final void internalSetResultCount(int value) {
		_resultCount = value;
	}
	/**
	 * Returns the live list, not a copy, so adding or removing through it changes what writeFields
	 * emits.
	 */
	public final List<SearchResult> getResults() {
		return _results;
	}
	public SearchResponse setResults(List<? extends SearchResult> value) {
		internalSetResults(value);
		return this;
	}
	protected final void internalSetResults(List<? extends SearchResult> value) {
		// Null is rejected; an empty list is allowed and leaves the response with no results.
		if (value == null) {
			throw new IllegalArgumentException("Property 'results' cannot be null.");
		}
		_results.clear();
		_results.addAll(value);
	}
	public SearchResponse addResult(SearchResult value) {
		internalAddResult(value);
		return this;
	}
	protected final void internalAddResult(SearchResult value) {
		_results.add(value);
	}
	/**
	 * Removes only the first element equal to value; if none matches, the list is unchanged.
	 */
	public final void removeResult(SearchResult value) {
		_results.remove(value);
	}
	public final String getError() {
		return _error;
	}
	public SearchResponse setError(String value) {
		internalSetError(value);
		return this;
	}
	protected final void internalSetError(String value) {
		_error = value;
	}
	@Override
	public String jsonType() {
		return SEARCH_RESPONSE__TYPE;
	}
	/**
	 * Same order as writeFields, so reflective iteration and the JSON output list the properties
	 * alike.
	 */
	static final List<String> PROPERTIES = 
		Collections.unmodifiableList(Arrays.asList(RESULT_COUNT__PROP, RESULTS__PROP, ERROR__PROP));
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	/**
	 * Empty set: none of the three properties is marked transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = 
		Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	@Override
	public Object get(String field) {
		// Unknown names return null instead of throwing.
		switch (field) {
			case RESULT_COUNT__PROP: return getResultCount();
			case RESULTS__PROP: return getResults();
			case ERROR__PROP: return getError();
		}
		return null;
	}
	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored silently. The Integer cast and unboxing make a null value for
		// resultCount throw a NullPointerException, and a non-Integer value throw a
		// ClassCastException.
		switch (field) {
		case RESULT_COUNT__PROP: {
			internalSetResultCount((Integer) value);
			break;
		}
		case RESULTS__PROP: {
			// The raw value goes through Conversions.asList first, then through the same null
			// check and copy as setResults.
			internalSetResults(Conversions.<SearchResult>asList(SearchResult.class, value));
			break;
		}
		case ERROR__PROP: {
			internalSetError((String) value);
			break;
		}
		}
	}
	/**
	 * Properties the input never names keep the defaults of the new instance, so {"resultCount":2}
	 * yields an empty results list and an empty error.
	 */
	public static SearchResponse readSearchResponse(JsonReader in) throws IOException {
		SearchResponse result = new SearchResponse();
		result.readContent(in);
		return result;
	}
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are written before this type's own, so a subclass override that calls
		// super keeps this order.
		super.writeFields(out);
		out.name(RESULT_COUNT__PROP);
		out.value(getResultCount());
		out.name(RESULTS__PROP);
		out.beginArray();
		for (SearchResult x : getResults()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(ERROR__PROP);
		out.value(getError());
	}
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case RESULT_COUNT__PROP: {
				setResultCount(in.nextInt());
				break;
			}
			case RESULTS__PROP: {
				// Elements are collected in a separate list and assigned once the array closes, so
				// a second "results" key in the input replaces the first rather than appending to
				// it.
				List<SearchResult> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(SearchResult.readSearchResult(in));
				}
				in.endArray();
				setResults(newValue);
				break;
			}
			case ERROR__PROP: {
				setError(JsonUtil.nextStringOptional(in));
				break;
			}
			// Names this type does not know are handed to the superclass.
			default: super.readField(in, field);
		}
	}
}
