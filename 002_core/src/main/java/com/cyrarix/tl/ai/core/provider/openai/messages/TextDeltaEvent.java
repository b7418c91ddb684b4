package com.cyrarix.tl.ai.core.provider.openai.messages;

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
 * Streaming event that carries a piece of output text.
 */
public class TextDeltaEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link TextDeltaEvent} data type. */
	public static final String TEXT_DELTA_EVENT__TYPE = "TextDeltaEvent";

	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name for {@link #getOutputIndex()}. */
	public static final String OUTPUT_INDEX__PROP = "output_index";

	/** Property name for {@link #getDelta()}. */
	public static final String DELTA__PROP = "delta";

	/** Creates a {@link TextDeltaEvent} instance. */
	public static TextDeltaEvent create() {
		return new TextDeltaEvent();
	}

	/**
	 * Type and delta default to empty strings and are always written, so a fresh event writes
	 * "delta": "".
	 */
	private String _type = "";
	/**
	 * Zero is both the default and a valid index, so an event without "output_index" looks like
	 * one for index 0.
	 */
	private int _outputIndex = 0;
	/**
	 * Holds one fragment of text; nothing in this class joins fragments or checks whether they
	 * arrive in order.
	 */
	private String _delta = "";

	/**
	 * Creates a {@link TextDeltaEvent} instance.
	 *
	 * @see #create()
	 */
	protected TextDeltaEvent() {
		super();
	}

	/** Value of {@link #getType()}. */
	public final String getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 */
	public TextDeltaEvent setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/** Value of {@link #getOutputIndex()}. */
	public final int getOutputIndex() {
		return _outputIndex;
	}

	/**
	 * Setter for {@link #getOutputIndex()}.
	 */
	public TextDeltaEvent setOutputIndex(int value) {
		internalSetOutputIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOutputIndex()}.
	 */
	protected final void internalSetOutputIndex(int value) {
		_outputIndex = value;
	}

	/** Value of {@link #getDelta()}. */
	public final String getDelta() {
		return _delta;
	}

	/**
	 * Setter for {@link #getDelta()}.
	 */
	public TextDeltaEvent setDelta(String value) {
		internalSetDelta(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDelta()}.
	 */
	protected final void internalSetDelta(String value) {
		_delta = value;
	}

	@Override
	public String jsonType() {
		return TEXT_DELTA_EVENT__TYPE;
	}

	/** All properties of the type <code>TextDeltaEvent</code> in the order of their declaration. */
	static final List<String> PROPERTIES =
		Collections.unmodifiableList(Arrays.asList(TYPE__PROP, OUTPUT_INDEX__PROP, DELTA__PROP));

	/** @see #PROPERTIES */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** The transient properties of <code>TextDeltaEvent</code>. */
	static final Set<String> TRANSIENT_PROPERTIES =
		Collections.unmodifiableSet(fillTransientProperties(new HashSet<>()));

	private static Set<String> fillTransientProperties(HashSet<String> result) {
		result.addAll(Arrays.asList());
		return result;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case TYPE__PROP: return getType();
			case OUTPUT_INDEX__PROP: return getOutputIndex();
			case DELTA__PROP: return getDelta();
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TYPE__PROP: internalSetType((String) value); break;
			// A null or non-Integer value throws here, since the index is a primitive int.
			case OUTPUT_INDEX__PROP: internalSetOutputIndex((Integer) value); break;
			case DELTA__PROP: internalSetDelta((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static TextDeltaEvent readTextDeltaEvent(JsonReader in) throws IOException {
		TextDeltaEvent result = new TextDeltaEvent();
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
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(OUTPUT_INDEX__PROP);
		// The int is always written, even when it was never set, in which case it is 0.
		out.value(getOutputIndex());
		out.name(DELTA__PROP);
		out.value(getDelta());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case OUTPUT_INDEX__PROP: {
				// nextInt rejects a JSON null and non-integer numbers, so the whole read fails on
				// them.
				setOutputIndex(in.nextInt());
				break;
			}
			case DELTA__PROP: {
				// A JSON null may store null as the delta, and callers that append it must allow
				// for that.
				setDelta(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
