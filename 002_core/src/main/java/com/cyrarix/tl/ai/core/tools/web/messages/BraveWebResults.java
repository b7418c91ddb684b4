/*
 * Wraps the ordered list of search hits inside a web search reply and maps it to and from a JSON
 * array. The object owns one final list: setResults replaces its contents and addResult appends to
 * it. getResults hands out that same list, so any change made through the getter changes this
 * object. Reading collects every array element through BraveSearchResult into a fresh list and
 * installs it only at the end. Writing always emits the array, whether or not it is empty.
 */
package com.cyrarix.tl.ai.core.tools.web.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BraveWebResults extends AbstractDataObject implements ReflectiveDataObject {

	public static final String BRAVE_WEB_RESULTS__TYPE = "BraveWebResults";

	public static final String RESULTS__PROP = "results";

	public static BraveWebResults create() {
		return new BraveWebResults();
	}

	/**
	 * The field is final, so the list object never changes identity; only its contents are
	 * replaced.
	 */
	private final List<BraveSearchResult> _results = new ArrayList<>();

	protected BraveWebResults() {
		super();
	}

	public final List<BraveSearchResult> getResults() {
		return _results;
	}

	public BraveWebResults setResults(List<? extends BraveSearchResult> value) {
		internalSetResults(value);
		return this;
	}

	protected final void internalSetResults(List<? extends BraveSearchResult> value) {
		// Null is rejected before clear() runs, so a failed call leaves the current entries
		// untouched. The elements are copied, so later changes to the argument list do not show up
		// here.
		if (value == null) throw new IllegalArgumentException("Property 'results' cannot be null.");
		_results.clear();
		_results.addAll(value);
	}

	public BraveWebResults addResult(BraveSearchResult value) {
		internalAddResult(value);
		return this;
	}

	protected final void internalAddResult(BraveSearchResult value) {
		_results.add(value);
	}

	public final void removeResult(BraveSearchResult value) {
		// Uses List.remove(Object), which drops the first element equal to value and does nothing
		// if no element matches.
		_results.remove(value);
	}

	@Override
	public String jsonType() {
		return BRAVE_WEB_RESULTS__TYPE;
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
			case RESULTS__PROP: return getResults();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Conversions.asList turns the untyped value into a typed list, which
			// internalSetResults then checks and copies.
			case RESULTS__PROP: internalSetResults(Conversions.asList(BraveSearchResult.class, value)); break;
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(RESULTS__PROP));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	public static BraveWebResults readBraveWebResults(JsonReader in) throws IOException {
		BraveWebResults result = new BraveWebResults();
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
		out.name("results");
		out.beginArray();
		for (BraveSearchResult x : getResults()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "results": {
				List<BraveSearchResult> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(BraveSearchResult.readBraveSearchResult(in));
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
