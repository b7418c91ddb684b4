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
 * Anthropic content block delta event.
 */
public class ContentBlockDeltaEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ContentBlockDeltaEvent} type in JSON format. */
	public static final String CONTENT_BLOCK_DELTA_EVENT__TYPE = "ContentBlockDeltaEvent";

	/** Property name for {@link #getIndex()}. */
	public static final String INDEX__PROP = "index";

	/** Property name for {@link #getDelta()}. */
	public static final String DELTA__PROP = "delta";

	/** Creates a new instance of type {@link ContentBlockDeltaEvent}. */
	public static ContentBlockDeltaEvent create() {
		return new ContentBlockDeltaEvent();
	}

	/**
	 * Defaults to 0 when the JSON has no "index", indistinguishable from a real first block.
	 */
	private int _index;

	private DeltaInfo _delta;

	/** Constructor for {@link ContentBlockDeltaEvent}. */
	protected ContentBlockDeltaEvent() {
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
	public ContentBlockDeltaEvent setIndex(int value) {
		internalSetIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getIndex()}.
	 */
	protected final void internalSetIndex(int value) {
		_index = value;
	}

	/**
	 * The "delta" property.
	 */
	public final DeltaInfo getDelta() {
		return _delta;
	}

	/**
	 * @see #getDelta()
	 */
	public ContentBlockDeltaEvent setDelta(DeltaInfo value) {
		internalSetDelta(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDelta()}.
	 */
	protected final void internalSetDelta(DeltaInfo value) {
		_delta = value;
	}

	/**
	 * Whether {@link #getDelta()} has a value.
	 */
	public final boolean hasDelta() {
		return _delta != null;
	}

	@Override
	public String jsonType() {
		return CONTENT_BLOCK_DELTA_EVENT__TYPE;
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
			case INDEX__PROP: return getIndex();
			case DELTA__PROP: return getDelta();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Casting a null value to Integer and unboxing throws NullPointerException.
			case INDEX__PROP: internalSetIndex((Integer) value); break;
			case DELTA__PROP: internalSetDelta((DeltaInfo) value); break;
		}
	}

	/**
	 * Creates a new {@link ContentBlockDeltaEvent} and configures it from the given JSON input.
	 */
	public static ContentBlockDeltaEvent readContentBlockDeltaEvent(JsonReader in) throws IOException {
		ContentBlockDeltaEvent result = new ContentBlockDeltaEvent();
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
		out.name(INDEX__PROP);
		out.value(getIndex());
		// The delta object is omitted from the output when null; index is always written.
		if (hasDelta()) {
			out.name(DELTA__PROP);
			getDelta().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case INDEX__PROP: {
				setIndex(in.nextInt());
				break;
			}
			case DELTA__PROP: {
				// Parses the nested object as a DeltaInfo; any extra fields there are handled by
				// that type's reader.
				setDelta(DeltaInfo.readDeltaInfo(in));
				break;
			}
			default:
				super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
		INDEX__PROP,
		DELTA__PROP
	}));

	/**
	 * Empty: every property takes part in serialization.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
	})));

}
