/*
 * Holds the top-level reply of a web search as one optional web-results object, read from and
 * written to JSON through the msgbuf data-object base class. Reading creates an empty instance and
 * fills it key by key, and BraveWebResults parses the web entry. Writing emits that entry only
 * when it is set, so a reply without it still has no web key after a round trip. The get and set
 * methods give reflective callers access to the same field by its name.
 */
package com.cyrarix.tl.ai.core.tools.web.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BraveSearchResponse extends AbstractDataObject implements ReflectiveDataObject {

	public static final String BRAVE_SEARCH_RESPONSE__TYPE = "BraveSearchResponse";

	public static final String WEB__PROP = "web";

	public static BraveSearchResponse create() {
		return new BraveSearchResponse();
	}

	/**
	 * Null means absent; hasWeb tests for it, and writeFields skips the property when it is null.
	 */
	private BraveWebResults _web = null;

	protected BraveSearchResponse() {
		super();
	}

	public final BraveWebResults getWeb() {
		return _web;
	}

	public BraveSearchResponse setWeb(BraveWebResults value) {
		internalSetWeb(value);
		return this;
	}

	protected final void internalSetWeb(BraveWebResults value) {
		_web = value;
	}

	public final boolean hasWeb() {
		return _web != null;
	}

	@Override
	public String jsonType() {
		return BRAVE_SEARCH_RESPONSE__TYPE;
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
			case WEB__PROP: return getWeb();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Only the web key is handled here. Other names are ignored, and a value that is not a
			// BraveWebResults fails the cast.
			case WEB__PROP: internalSetWeb((BraveWebResults) value); break;
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(WEB__PROP));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	public static BraveSearchResponse readBraveSearchResponse(JsonReader in) throws IOException {
		BraveSearchResponse result = new BraveSearchResponse();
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
		if (hasWeb()) {
			out.name("web");
			getWeb().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "web": {
				setWeb(BraveWebResults.readBraveWebResults(in));
				break;
			}
			default:
				// Keys other than web are passed to the base class.
				super.readField(in, field);
				break;
		}
	}
}
