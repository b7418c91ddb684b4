/*
 * Holds the reply to a search request: an answer string and an ordered list of result entries,
 * each parsed and written by TavilySearchResult. Reading fills a new instance key by key and
 * builds the results in a fresh list before installing it. Writing always emits both the answer
 * and the results array. The results list is owned and final, so getResults exposes the live list,
 * while setResults, addResult and removeResult change its contents in place.
 */
package com.cyrarix.tl.ai.core.tools.web.messages;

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

public class TavilySearchResponse extends AbstractDataObject implements ReflectiveDataObject {

	public static final String TAVILY_SEARCH_RESPONSE__TYPE = "TavilySearchResponse";

	public static final String ANSWER__PROP = "answer";

	public static final String RESULTS__PROP = "results";

	public static TavilySearchResponse create() {
		return new TavilySearchResponse();
	}

	/**
	 * The answer defaults to empty, so a reply read from JSON without an answer key still writes
	 * "answer":"" afterwards.
	 */
	private String _answer = "";

	private final List<TavilySearchResult> _results = new ArrayList<>();

	protected TavilySearchResponse() {
		super();
	}

	public final String getAnswer() {
		return _answer;
	}

	public TavilySearchResponse setAnswer(String value) {
		internalSetAnswer(value);
		return this;
	}

	protected final void internalSetAnswer(String value) {
		_answer = value;
	}

	public final List<TavilySearchResult> getResults() {
		return _results;
	}

	public TavilySearchResponse setResults(List<? extends TavilySearchResult> value) {
		internalSetResults(value);
		return this;
	}

	protected final void internalSetResults(List<? extends TavilySearchResult> value) {
		// Null is refused before the existing entries are cleared. Any other list is copied
		// element by element, so the caller keeps its own list.
		if (value == null) throw new IllegalArgumentException("Property 'results' cannot be null.");
		_results.clear();
		_results.addAll(value);
	}

	public TavilySearchResponse addResult(TavilySearchResult value) {
		internalAddResult(value);
		return this;
	}

	protected final void internalAddResult(TavilySearchResult value) {
		_results.add(value);
	}

	public final void removeResult(TavilySearchResult value) {
		// List.remove(Object) removes the first equal entry, if there is one, and leaves the rest
		// in order.
		_results.remove(value);
	}

	@Override
	public String jsonType() {
		return TAVILY_SEARCH_RESPONSE__TYPE;
	}

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case ANSWER__PROP: return getAnswer();
			case RESULTS__PROP: return getResults();
		}
		// Names other than answer and results fall through to null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case ANSWER__PROP: internalSetAnswer((String) value); break;
			// Conversions.asList adapts the untyped value to a list of TavilySearchResult, which
			// internalSetResults then copies.
			case RESULTS__PROP: internalSetResults(Conversions.asList(TavilySearchResult.class, value)); break;
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(ANSWER__PROP, RESULTS__PROP));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	public static TavilySearchResponse readTavilySearchResponse(JsonReader in) throws IOException {
		TavilySearchResponse result = new TavilySearchResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name("answer");
		out.value(getAnswer());
		out.name("results");
		// An empty list still produces an empty array, so the results key is always present in the
		// output.
		out.beginArray();
		for (TavilySearchResult x : getResults()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "answer": {
				setAnswer(JsonUtil.nextStringOptional(in));
				break;
			}
			case "results": {
				// The whole array is read first, and setResults then replaces the current entries
				// in one step. For example, an input array of two entries leaves exactly two
				// results, whatever the object held before.
				List<TavilySearchResult> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(TavilySearchResult.readTavilySearchResult(in));
				}
				in.endArray();
				setResults(newValue);
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}
}
