/*
 * Holds one streamed event with a type string, an output index and a text delta, and reads or
 * writes it as JSON through the msgbuf JsonReader and JsonWriter. Reading creates an instance and
 * fills it through readContent, whose field names arrive in readField. readField maps the three
 * known names onto the setters. Writing emits all three fields every time. get and set expose the
 * same three fields by JSON name for reflective access, and properties lists them in write order.
 */
package com.cyrarix.tl.ai.core.provider.openai.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

/**
 * Streamed argument fragment of a Responses function-call item, addressed by
 * {@code output_index}.
 */
public class FunctionCallArgsDeltaEvent extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Type identifier for the instances of this class. */
	public static final String FUNCTION_CALL_ARGS_DELTA_EVENT__TYPE = "FunctionCallArgsDeltaEvent";
	
	/** JSON field name of the property {@link #_type}. */
	public static final String TYPE__PROP = "type";
	
	/** JSON field name of the property {@link #_outputIndex}. */
	public static final String OUTPUT_INDEX__PROP = "output_index";
	
	/** JSON field name of the property {@link #_delta}. */
	public static final String DELTA__PROP = "delta";
	
	/**
	 * Creates a new {@link FunctionCallArgsDeltaEvent} instance.
	 */
	public static FunctionCallArgsDeltaEvent create() {
		return new FunctionCallArgsDeltaEvent();
	}
	
	/**
	 * The fields start as an empty string, 0 and an empty string, so a field absent from the
	 * payload keeps these defaults after reading.
	 */
	private String _type = "";
	
	private int _outputIndex = 0;
	
	private String _delta = "";
	
	/**
	 * @see #FUNCTION_CALL_ARGS_DELTA_EVENT__TYPE
	 */
	protected FunctionCallArgsDeltaEvent() {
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
	public FunctionCallArgsDeltaEvent setType(String value) {
		internalSetType(value);
		return this;
	}
	
	/** Implementation of {@link #setType(String)}. */
	protected final void internalSetType(String value) {
		this._type = value;
	}
	
	/**
	 * @return Value of {@link #_outputIndex}.
	 */
	public final int getOutputIndex() {
		return _outputIndex;
	}
	
	/**
	 * Sets the {@link #_outputIndex} field.
	 * 
	 * @see #getOutputIndex()
	 */
	public FunctionCallArgsDeltaEvent setOutputIndex(int value) {
		internalSetOutputIndex(value);
		return this;
	}
	
	/** Implementation of {@link #setOutputIndex(int)}. */
	protected final void internalSetOutputIndex(int value) {
		this._outputIndex = value;
	}
	
	/**
	 * @return Value of {@link #_delta}.
	 */
	public final String getDelta() {
		return _delta;
	}
	
	/**
	 * Sets the {@link #_delta} field.
	 * 
	 * @see #getDelta()
	 */
	public FunctionCallArgsDeltaEvent setDelta(String value) {
		internalSetDelta(value);
		return this;
	}
	
	/** Implementation of {@link #setDelta(String)}. */
	protected final void internalSetDelta(String value) {
		this._delta = value;
	}
	
	@Override
	public String jsonType() {
		return FUNCTION_CALL_ARGS_DELTA_EVENT__TYPE;
	}
	
	/**
	 * Lists the JSON names in the same order that writeFields emits them. The list cannot be
	 * modified.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(
			java.util.Arrays.asList(
			new String[] {
					"type", 
					"output_index", 
					"delta", 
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
		// Any name not listed returns null. The index is returned boxed as an Integer.
		switch (field) {
			case TYPE__PROP: return getType();
			case OUTPUT_INDEX__PROP: return getOutputIndex();
			case DELTA__PROP: return getDelta();
			default: return null;
		}
	}
	
	@Override
	public void set(String field, Object value) {
		// Names not listed are ignored. The index case unboxes, so a value that is not an Integer
		// throws ClassCastException and a null throws NullPointerException.
		switch (field) {
			case TYPE__PROP: internalSetType(
				(java.lang.String) value
			); break;
			case OUTPUT_INDEX__PROP: internalSetOutputIndex(
				(int) value
			); break;
			case DELTA__PROP: internalSetDelta(
				(java.lang.String) value
			); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static FunctionCallArgsDeltaEvent readFunctionCallArgsDeltaEvent(JsonReader in) throws java.io.IOException {
		// Uses the protected constructor directly. readContent is inherited from
		// AbstractDataObject, and the field names it reads arrive in readField below.
		FunctionCallArgsDeltaEvent result = new FunctionCallArgsDeltaEvent();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws java.io.IOException {
		// Superclass fields come first. Then type, output_index and delta are always written, even
		// when they are empty or zero.
		super.writeFields(out);
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(OUTPUT_INDEX__PROP);
		out.value(getOutputIndex());
		out.name(DELTA__PROP);
		out.value(getDelta());
	}
	
	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		// Field names not handled here are passed to the superclass readField.
		switch (field) {
			case TYPE__PROP: {
				setType(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			case OUTPUT_INDEX__PROP: {
				setOutputIndex(in.nextInt());
				break;
			}
			case DELTA__PROP: {
				setDelta(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			default: super.readField(in, field);
		}
	}
	
}
