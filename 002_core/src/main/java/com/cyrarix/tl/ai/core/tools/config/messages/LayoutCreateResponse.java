package com.cyrarix.tl.ai.core.tools.config.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * Response from layout creation.
 */
public class LayoutCreateResponse extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier for the {@link LayoutCreateResponse} type in JSON format. */
	public static final String LAYOUT_CREATE_RESPONSE__TYPE = "LayoutCreateResponse";

	/** @see #isSuccess() */
	public static final String SUCCESS__PROP = "success";

	/** @see #getLayoutKey() */
	public static final String LAYOUT_KEY__PROP = "layoutKey";

	/**
	 * Creates a {@link LayoutCreateResponse} instance.
	 */
	public static LayoutCreateResponse create() {
		return new LayoutCreateResponse();
	}

	private boolean _success = false;

	/**
	 * An empty string, not null, so a response that never sets a key still writes a string value.
	 */
	private String _layoutKey = "";

	/**
	 * The order of this list is the order in which reflective access lists the fields.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		SUCCESS__PROP,
		LAYOUT_KEY__PROP));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.<String> asList()));

	/**
	 * Constructor for {@link LayoutCreateResponse}.
	 *
	 * <p>
	 * Use {@link #create()} for stable instantiation when possible.
	 * </p>
	 */
	protected LayoutCreateResponse() {
		super();
	}

	/**
	 * Whether layout creation was successful.
	 */
	public final boolean isSuccess() {
		return _success;
	}

	/**
	 * @see #isSuccess()
	 */
	public LayoutCreateResponse setSuccess(boolean value) {
		internalSetSuccess(value);
		return this;
	}

	/**
	 * Implementation of {@link #setSuccess(boolean)} without cast.
	 */
	protected final void internalSetSuccess(boolean value) {
		_success = value;
	}

	/**
	 * The key of the created layout.
	 */
	public final String getLayoutKey() {
		return _layoutKey;
	}

	/**
	 * @see #getLayoutKey()
	 */
	public LayoutCreateResponse setLayoutKey(String value) {
		internalSetLayoutKey(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLayoutKey(String)} without cast.
	 */
	protected final void internalSetLayoutKey(String value) {
		_layoutKey = value;
	}

	@Override
	public String jsonType() {
		return LAYOUT_CREATE_RESPONSE__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case SUCCESS__PROP: return isSuccess();
			case LAYOUT_KEY__PROP: return getLayoutKey();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch(field) {
			// A null value fails here with a NullPointerException when it is unboxed, because the
			// field is a primitive.
			case SUCCESS__PROP: internalSetSuccess(((Boolean) value).booleanValue()); break;
			case LAYOUT_KEY__PROP: internalSetLayoutKey((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static LayoutCreateResponse readLayoutCreateResponse(JsonReader in) throws IOException {
		LayoutCreateResponse result = new LayoutCreateResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		// The type name and the field wrapping come from the inherited content writer; only the
		// fields are written here.
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(SUCCESS__PROP);
		out.value(isSuccess());
		out.name(LAYOUT_KEY__PROP);
		out.value(getLayoutKey());
	}

	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case SUCCESS__PROP: {
				// A JSON null for this field is not accepted, since nextBoolean reads only a
				// boolean.
				setSuccess(in.nextBoolean());
				break;
			}
			case LAYOUT_KEY__PROP: {
				setLayoutKey(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Unknown fields go to the superclass, which decides whether to skip them or fail.
				super.readField(in, field);
		}
	}

}
