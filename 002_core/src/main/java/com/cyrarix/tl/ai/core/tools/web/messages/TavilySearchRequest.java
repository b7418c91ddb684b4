/*
 * Builds the body of a search request: a query string, a result limit, a depth setting, two flags,
 * include and exclude domain lists and an optional time range, each stored under a snake_case JSON
 * key. Strings start empty, the number at zero, the flags false and the domain lists empty; only
 * the time range starts as null. Callers chain create() with setters and then call writeTo to
 * produce the JSON. readTavilySearchRequest rebuilds an instance from JSON through readField. The
 * reflective get and set cover the same eight properties by their JSON names.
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

public class TavilySearchRequest extends AbstractDataObject implements ReflectiveDataObject {

	public static final String TAVILY_SEARCH_REQUEST__TYPE = "TavilySearchRequest";

	public static final String QUERY__PROP = "query";

	public static final String MAX_RESULTS__PROP = "max_results";

	public static final String SEARCH_DEPTH__PROP = "search_depth";

	public static final String INCLUDE_ANSWER__PROP = "include_answer";

	public static final String INCLUDE_RAW_CONTENT__PROP = "include_raw_content";

	public static final String INCLUDE_DOMAINS__PROP = "include_domains";

	public static final String EXCLUDE_DOMAINS__PROP = "exclude_domains";

	public static final String TIME_RANGE__PROP = "time_range";

	public static TavilySearchRequest create() {
		return new TavilySearchRequest();
	}

	/**
	 * The query starts empty rather than null, so it is written as a string even when it was never
	 * set.
	 */
	private String _query = "";

	/**
	 * The limit is zero until set and is written as it is, so an unset limit appears as
	 * "max_results":0 in the output.
	 */
	private int _maxResults = 0;

	private String _searchDepth = "";

	private boolean _includeAnswer = false;

	private boolean _includeRawContent = false;

	private final List<String> _includeDomains = new ArrayList<>();

	private final List<String> _excludeDomains = new ArrayList<>();

	/**
	 * The time range is the only field that can be null: null marks it as unset, and hasTimeRange
	 * and writeFields use that to leave the key out.
	 */
	private String _timeRange = null;

	protected TavilySearchRequest() {
		super();
	}

	public final String getQuery() {
		return _query;
	}

	public TavilySearchRequest setQuery(String value) {
		internalSetQuery(value);
		return this;
	}

	protected final void internalSetQuery(String value) {
		_query = value;
	}

	public final int getMaxResults() {
		return _maxResults;
	}

	public TavilySearchRequest setMaxResults(int value) {
		internalSetMaxResults(value);
		return this;
	}

	protected final void internalSetMaxResults(int value) {
		_maxResults = value;
	}

	public final String getSearchDepth() {
		return _searchDepth;
	}

	public TavilySearchRequest setSearchDepth(String value) {
		internalSetSearchDepth(value);
		return this;
	}

	protected final void internalSetSearchDepth(String value) {
		_searchDepth = value;
	}

	public final boolean isIncludeAnswer() {
		return _includeAnswer;
	}

	public TavilySearchRequest setIncludeAnswer(boolean value) {
		internalSetIncludeAnswer(value);
		return this;
	}

	protected final void internalSetIncludeAnswer(boolean value) {
		_includeAnswer = value;
	}

	public final boolean isIncludeRawContent() {
		return _includeRawContent;
	}

	public TavilySearchRequest setIncludeRawContent(boolean value) {
		internalSetIncludeRawContent(value);
		return this;
	}

	protected final void internalSetIncludeRawContent(boolean value) {
		_includeRawContent = value;
	}

	public final List<String> getIncludeDomains() {
		return _includeDomains;
	}

	public TavilySearchRequest setIncludeDomains(List<? extends String> value) {
		internalSetIncludeDomains(value);
		return this;
	}

	protected final void internalSetIncludeDomains(List<? extends String> value) {
		// The list is cleared first and then filled from the argument, so the call replaces the
		// whole list. The argument must not be the list returned by getIncludeDomains: clear()
		// would empty it before addAll reads from it, and the list would end up empty.
		_includeDomains.clear();
		_includeDomains.addAll(value);
	}

	public TavilySearchRequest addIncludeDomain(String value) {
		internalAddIncludeDomain(value);
		return this;
	}

	protected final void internalAddIncludeDomain(String value) {
		_includeDomains.add(value);
	}

	public final void removeIncludeDomain(String value) {
		// Removes only the first matching entry, so a domain added twice is still present once
		// afterwards.
		_includeDomains.remove(value);
	}

	public final List<String> getExcludeDomains() {
		return _excludeDomains;
	}

	public TavilySearchRequest setExcludeDomains(List<? extends String> value) {
		internalSetExcludeDomains(value);
		return this;
	}

	protected final void internalSetExcludeDomains(List<? extends String> value) {
		_excludeDomains.clear();
		// The replace-by-copy rule for include domains applies here too.
		_excludeDomains.addAll(value);
	}

	public TavilySearchRequest addExcludeDomain(String value) {
		internalAddExcludeDomain(value);
		return this;
	}

	protected final void internalAddExcludeDomain(String value) {
		_excludeDomains.add(value);
	}

	public final void removeExcludeDomain(String value) {
		_excludeDomains.remove(value);
	}

	public final String getTimeRange() {
		return _timeRange;
	}

	public TavilySearchRequest setTimeRange(String value) {
		internalSetTimeRange(value);
		return this;
	}

	protected final void internalSetTimeRange(String value) {
		_timeRange = value;
	}

	public final boolean hasTimeRange() {
		return _timeRange != null;
	}

	@Override
	public String jsonType() {
		return TAVILY_SEARCH_REQUEST__TYPE;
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
			case QUERY__PROP: return getQuery();
			// The int is autoboxed to Integer, so reflective callers always get a non-null number.
			case MAX_RESULTS__PROP: return getMaxResults();
			case SEARCH_DEPTH__PROP: return getSearchDepth();
			case INCLUDE_ANSWER__PROP: return isIncludeAnswer();
			case INCLUDE_RAW_CONTENT__PROP: return isIncludeRawContent();
			case INCLUDE_DOMAINS__PROP: return getIncludeDomains();
			case EXCLUDE_DOMAINS__PROP: return getExcludeDomains();
			case TIME_RANGE__PROP: return getTimeRange();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case QUERY__PROP: internalSetQuery((String) value); break;
			// The value is cast to Integer and then unboxed, so a null or non-Integer value throws
			// instead of setting the field. The two Boolean cases below behave the same way.
			case MAX_RESULTS__PROP: internalSetMaxResults((Integer) value); break;
			case SEARCH_DEPTH__PROP: internalSetSearchDepth((String) value); break;
			case INCLUDE_ANSWER__PROP: internalSetIncludeAnswer((Boolean) value); break;
			case INCLUDE_RAW_CONTENT__PROP: internalSetIncludeRawContent((Boolean) value); break;
			// Conversions.asList adapts the untyped value to a List of String, which then replaces
			// the list contents.
			case INCLUDE_DOMAINS__PROP: internalSetIncludeDomains(Conversions.asList(String.class, value)); break;
			case EXCLUDE_DOMAINS__PROP: internalSetExcludeDomains(Conversions.asList(String.class, value)); break;
			case TIME_RANGE__PROP: internalSetTimeRange((String) value); break;
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		QUERY__PROP, MAX_RESULTS__PROP, SEARCH_DEPTH__PROP, INCLUDE_ANSWER__PROP,
		INCLUDE_RAW_CONTENT__PROP, INCLUDE_DOMAINS__PROP, EXCLUDE_DOMAINS__PROP, TIME_RANGE__PROP));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	public static TavilySearchRequest readTavilySearchRequest(JsonReader in) throws IOException {
		TavilySearchRequest result = new TavilySearchRequest();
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
		// Every key except time_range is always written, in a fixed order. For example, a request
		// with only the query "news" and a limit of 5 set yields query "news", max_results 5,
		// search_depth "", both flags false and two empty arrays.
		out.name("query");
		out.value(getQuery());
		out.name("max_results");
		out.value(getMaxResults());
		out.name("search_depth");
		out.value(getSearchDepth());
		out.name("include_answer");
		out.value(isIncludeAnswer());
		out.name("include_raw_content");
		out.value(isIncludeRawContent());
		out.name("include_domains");
		out.beginArray();
		for (String x : getIncludeDomains()) {
			out.value(x);
		}
		out.endArray();
		out.name("exclude_domains");
		out.beginArray();
		for (String x : getExcludeDomains()) {
			out.value(x);
		}
		out.endArray();
		// Leaving the key out when it is unset keeps a null time range distinct from an empty
		// string in the output.
		if (hasTimeRange()) {
			out.name("time_range");
			out.value(getTimeRange());
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "query": {
				setQuery(JsonUtil.nextStringOptional(in));
				break;
			}
			case "max_results": {
				setMaxResults(in.nextInt());
				break;
			}
			case "search_depth": {
				setSearchDepth(JsonUtil.nextStringOptional(in));
				break;
			}
			case "include_answer": {
				// nextBoolean reads a JSON boolean for the flag; include_raw_content below is read
				// the same way.
				setIncludeAnswer(in.nextBoolean());
				break;
			}
			case "include_raw_content": {
				setIncludeRawContent(in.nextBoolean());
				break;
			}
			case "include_domains": {
				// Entries are gathered into a new list and installed only after the closing
				// bracket, so the object's list is not touched until the whole array has been
				// read.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setIncludeDomains(newValue);
				break;
			}
			case "exclude_domains": {
				// Works like the include_domains case, but fills the exclude list.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setExcludeDomains(newValue);
				break;
			}
			case "time_range": {
				setTimeRange(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Keys other than the eight known ones are passed to the base class.
				super.readField(in, field);
				break;
		}
	}
}
