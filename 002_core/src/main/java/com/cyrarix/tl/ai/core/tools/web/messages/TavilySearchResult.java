package com.cyrarix.tl.ai.core.tools.web.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A search results entry retrieved from Tavily.ai.
 * 
 * <p>
 * Class that represents Tavily.ai search results
 * </p>
 * 
 */
public class TavilySearchResult extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * JSON type name for dynamic resolution.
	 */
	public static final String TAVILY_SEARCH_RESULT__TYPE = "TavilySearchResult";

	/**
	 * Property name for {@link #getTitle()}.
	 */
	public static final String TITLE__PROP = "title";

	/**
	 * Property name for {@link #getUrl()}.
	 */
	public static final String URL__PROP = "url";

	/**
	 * Property name for {@link #getContent()}.
	 */
	public static final String CONTENT__PROP = "content";

	/**
	 * Property name for {@link #getRawContent()}.
	 */
	public static final String RAW_CONTENT__PROP = "raw_content";

	/**
	 * Creates a new {@link TavilySearchResult} instance.
	 */
	public static TavilySearchResult create() {
		return new TavilySearchResult();
	}

	/**
	 * All text fields start as the empty string, so a new instance never returns null until null
	 * is set or read.
	 */
	private String _title = "";

	private String _url = "";

	private String _content = "";

	private String _rawContent = "";

	/**
	 * The order here is the property order that reflective callers see. It matches the order in
	 * which writeFields emits the fields.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(TITLE__PROP, URL__PROP, CONTENT__PROP, RAW_CONTENT__PROP));

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		// No property is transient, so every entry in PROPERTIES is serialized.
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** 
	 * Creates a {@link TavilySearchResult} instance.
	 * 
	 * @see #create()
	 */
	protected TavilySearchResult() {
		super();
	}

	/**
	 * Getter for {@link #getTitle}.
	 */
	public final String getTitle() {
		return _title;
	}

	/**
	 * Setter for {@link #getTitle}.
	 */
	public TavilySearchResult setTitle(String value) {
		internalSetTitle(value);
		return this;
	}

	/** Internal setter for {@link #getTitle} without chain call utility. */
	final protected void internalSetTitle(String value) {
		_title = value;
	}

	/**
	 * Getter for {@link #getUrl}.
	 */
	public final String getUrl() {
		return _url;
	}

	/**
	 * Setter for {@link #getUrl}.
	 */
	public TavilySearchResult setUrl(String value) {
		internalSetUrl(value);
		return this;
	}

	/** Internal setter for {@link #getUrl} without chain call utility. */
	final protected void internalSetUrl(String value) {
		_url = value;
	}

	/**
	 * Getter for {@link #getContent}.
	 */
	public final String getContent() {
		return _content;
	}

	/**
	 * Setter for {@link #getContent}.
	 */
	public TavilySearchResult setContent(String value) {
		internalSetContent(value);
		return this;
	}

	/** Internal setter for {@link #getContent} without chain call utility. */
	final protected void internalSetContent(String value) {
		_content = value;
	}

	/**
	 * Getter for {@link #getRawContent}.
	 */
	public final String getRawContent() {
		return _rawContent;
	}

	/**
	 * Setter for {@link #getRawContent}.
	 */
	public TavilySearchResult setRawContent(String value) {
		internalSetRawContent(value);
		return this;
	}

	/** Internal setter for {@link #getRawContent} without chain call utility. */
	final protected void internalSetRawContent(String value) {
		_rawContent = value;
	}

	@Override
	public String jsonType() {
		return TAVILY_SEARCH_RESULT__TYPE;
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
			case TITLE__PROP: return getTitle();
			case URL__PROP: return getUrl();
			case CONTENT__PROP: return getContent();
			case RAW_CONTENT__PROP: return getRawContent();
		}
		// Unknown property names give null, not an exception, which looks the same as a property
		// whose value is null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown property names are ignored without notice. A value that is not a String throws
		// ClassCastException in the cast.
		switch (field) {
			// Uses the internal setters so that a subclass overriding the chaining setters does
			// not change reflective writes.
			case TITLE__PROP: internalSetTitle((String) value); break;
			case URL__PROP: internalSetUrl((String) value); break;
			case CONTENT__PROP: internalSetContent((String) value); break;
			case RAW_CONTENT__PROP: internalSetRawContent((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TavilySearchResult readTavilySearchResult(JsonReader in) throws IOException {
		TavilySearchResult result = new TavilySearchResult();
		// Reads the JSON object and gives each property to readField; properties missing from the
		// input keep their defaults.
		result.readContent(in);
		return result;
	}

	/**
	 * Writes the state of this instance including its base clases to the given writer.
	 */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		// Every property is always written, even when empty or null, so the written JSON always
		// has all four keys.
		out.name(TITLE__PROP);
		out.value(getTitle());
		out.name(URL__PROP);
		out.value(getUrl());
		out.name(CONTENT__PROP);
		out.value(getContent());
		out.name(RAW_CONTENT__PROP);
		out.value(getRawContent());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TITLE__PROP: {
				// Uses the optional reader, so a JSON null for this property sets the field to
				// null instead of failing. Reading can therefore replace the empty-string default
				// with null.
				String value = JsonUtil.nextStringOptional(in);
				setTitle(value);
				break;
			}
			case URL__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setUrl(value);
				break;
			}
			case CONTENT__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setContent(value);
				break;
			}
			case RAW_CONTENT__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setRawContent(value);
				break;
			}
			// Unknown property names are passed to the base class, so each field this class adds
			// needs its own case here to be read back.
			default: super.readField(in, field);
		}
	}

}
