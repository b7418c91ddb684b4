/*
 * Reads only the type field of a streamed JSON payload, so that a caller can decide which event
 * class should parse it. readOpenAIEventEnvelope creates an instance and fills it through
 * readField, which keeps type and passes every other field name to the superclass. Writing emits
 * only type.
 */
package com.cyrarix.tl.ai.core.provider.openai.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

/**
 * Minimal envelope carrying only the {@code type} field of a Responses SSE payload, used as a
 * dispatch peek to route a streamed event.
 */
public class OpenAIEventEnvelope extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Type identifier for the instances of this class. */
	public static final String OPEN_AIEVENT_ENVELOPE__TYPE = "OpenAIEventEnvelope";
	
	/** JSON field name of the property {@link #_type}. */
	public static final String TYPE__PROP = "type";
	
	/**
	 * Creates a new {@link OpenAIEventEnvelope} instance.
	 */
	public static OpenAIEventEnvelope create() {
		return new OpenAIEventEnvelope();
	}
	
	/**
	 * A payload without a type field leaves this as an empty string.
	 */
	private String _type = "";
	
	/**
	 * @see #OPEN_AIEVENT_ENVELOPE__TYPE
	 */
	protected OpenAIEventEnvelope() {
		super();
	}
	
	/**
	 * @return Value of {@link #_type}.
	 */
	public final String getType() {
		return _type;
	}
	
	/**
	 * Sets the {@link #_type} field.
	 * 
	 * @see #getType()
	 */
	public OpenAIEventEnvelope setType(String value) {
		internalSetType(value);
		return this;
	}
	
	/** Implementation of {@link #setType(String)}. */
	protected final void internalSetType(String value) {
		this._type = value;
	}
	
	@Override
	public String jsonType() {
		return OPEN_AIEVENT_ENVELOPE__TYPE;
	}
	
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(
			java.util.Arrays.asList(
			new String[] {
					"type", 
			}
	));
	
	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}
	
	/**
	 * No property is transient, so this set is empty.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES;
	static {
		java.util.HashSet<String> tmp = new java.util.HashSet<>();
		tmp.addAll(java.util.Arrays.asList(new String[] {
		}));
		TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(tmp);
	}
	
	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	
	@Override
	public Object get(String field) {
		// Any name other than type yields null.
		switch (field) {
			case TYPE__PROP: return getType();
			default: return null;
		}
	}
	
	@Override
	public void set(String field, Object value) {
		// Other names are ignored. A value for type that is not a String throws
		// ClassCastException.
		switch (field) {
			case TYPE__PROP: internalSetType(
				(java.lang.String) value
			); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static OpenAIEventEnvelope readOpenAIEventEnvelope(JsonReader in) throws java.io.IOException {
		OpenAIEventEnvelope result = new OpenAIEventEnvelope();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		out.name(TYPE__PROP);
		out.value(getType());
	}
	
	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		// Every other field of the payload is handed to the superclass readField, so the routing
		// step needs only this one property.
		switch (field) {
			case TYPE__PROP: {
				setType(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			default: super.readField(in, field);
		}
	}
	
}
