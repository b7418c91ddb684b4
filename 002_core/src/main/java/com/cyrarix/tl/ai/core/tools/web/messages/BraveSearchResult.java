/*
 * Represents one search hit as three strings (title, link and description) and converts it to and
 * from JSON through the msgbuf base class. Each string starts empty rather than null. writeFields
 * always emits all three keys in the order title, url, description, even when a value is empty.
 * Reading parses each known key with JsonUtil and passes unknown keys to the base class, so a key
 * missing from the input keeps its empty default. The setters return this, so calls can be chained
 * after create().
 */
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

public class BraveSearchResult extends AbstractDataObject implements ReflectiveDataObject {

	public static final String BRAVE_SEARCH_RESULT__TYPE = "BraveSearchResult";

	public static final String TITLE__PROP = "title";

	public static final String URL__PROP = "url";

	public static final String DESCRIPTION__PROP = "description";

	public static BraveSearchResult create() {
		return new BraveSearchResult();
	}

	/**
	 * The empty-string default means a hit built with create() and no setters writes "title":""
	 * instead of leaving the key out.
	 */
	private String _title = "";

	private String _url = "";

	private String _description = "";

	protected BraveSearchResult() {
		super();
	}

	public final String getTitle() {
		return _title;
	}

	public BraveSearchResult setTitle(String value) {
		internalSetTitle(value);
		return this;
	}

	protected final void internalSetTitle(String value) {
		_title = value;
	}

	public final String getUrl() {
		return _url;
	}

	public BraveSearchResult setUrl(String value) {
		internalSetUrl(value);
		return this;
	}

	protected final void internalSetUrl(String value) {
		_url = value;
	}

	public final String getDescription() {
		return _description;
	}

	public BraveSearchResult setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	protected final void internalSetDescription(String value) {
		_description = value;
	}

	@Override
	public String jsonType() {
		return BRAVE_SEARCH_RESULT__TYPE;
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
		// Gives read access by name; any name other than the three properties yields null.
		switch (field) {
			case TITLE__PROP: return getTitle();
			case URL__PROP: return getUrl();
			case DESCRIPTION__PROP: return getDescription();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Each case casts to String, so a value of another type throws ClassCastException;
			// unknown names are ignored without error.
			case TITLE__PROP: internalSetTitle((String) value); break;
			case URL__PROP: internalSetUrl((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
		}
	}

	/**
	 * Lists the property names in the same order writeFields uses, and properties() exposes this
	 * list to reflective callers.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(TITLE__PROP, URL__PROP, DESCRIPTION__PROP));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	public static BraveSearchResult readBraveSearchResult(JsonReader in) throws IOException {
		BraveSearchResult result = new BraveSearchResult();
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
		out.name("title");
		out.value(getTitle());
		out.name("url");
		out.value(getUrl());
		out.name("description");
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		// The string switch matches keys exactly and by case, so a key such as "Title" falls to
		// the default branch.
		switch (field) {
			case "title": {
				setTitle(JsonUtil.nextStringOptional(in));
				break;
			}
			case "url": {
				setUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case "description": {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}
}
