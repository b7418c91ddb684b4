/*
 * Holds one integer index for a content-block stop event and converts it between Java and JSON.
 * readContentBlockStopEvent fills a new instance through readField, and writeTo writes it through
 * writeFields. get and set reach the same field by its JSON name "index".
 */
package com.cyrarix.tl.ai.core.provider.anthropic.messages;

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

/**
 * Anthropic content block stop event.
 */
public class ContentBlockStopEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ContentBlockStopEvent} type in JSON format. */
	public static final String CONTENT_BLOCK_STOP_EVENT__TYPE = "ContentBlockStopEvent";

	/** Property name for {@link #getIndex()}. */
	public static final String INDEX__PROP = "index";

	/** Creates a new instance of type {@link ContentBlockStopEvent}. */
	public static ContentBlockStopEvent create() {
		return new ContentBlockStopEvent();
	}

	/**
	 * Stays 0 until it is set, and writeFields always writes it, so an event read without "index"
	 * is written back with "index": 0.
	 */
	private int _index;

	/** Constructor for {@link ContentBlockStopEvent}. */
	protected ContentBlockStopEvent() {
	}

	/**
	 * The "index" property.
	 */
	public final int getIndex() {
		return _index;
	}

	/**
	 * @see #getIndex()
	 */
	public ContentBlockStopEvent setIndex(int value) {
		internalSetIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getIndex()}.
	 */
	protected final void internalSetIndex(int value) {
		_index = value;
	}

	@Override
	public String jsonType() {
		return CONTENT_BLOCK_STOP_EVENT__TYPE;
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
			// The int is boxed to an Integer, and any other name falls through to null.
			case INDEX__PROP: return getIndex();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The value must be a non-null Integer: null fails on unboxing with a
			// NullPointerException, and another type fails with a ClassCastException. Unknown
			// names are ignored.
			case INDEX__PROP: internalSetIndex((Integer) value); break;
		}
	}

	/**
	 * Creates a new {@link ContentBlockStopEvent} and configures it from the given JSON input.
	 */
	public static ContentBlockStopEvent readContentBlockStopEvent(JsonReader in) throws IOException {
		ContentBlockStopEvent result = new ContentBlockStopEvent();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base-class fields are written before "index".
		super.writeFields(out);
		out.name(INDEX__PROP);
		out.value(getIndex());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case INDEX__PROP: {
				setIndex(in.nextInt());
				break;
			}
			default:
				// Names other than "index" are passed to the base class.
				super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
		INDEX__PROP
	}));

	/**
	 * Empty, so no property is marked transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
	})));

}
