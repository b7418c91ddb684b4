/*
 * Holds five string values under the JSON keys type, text, partial_json, thinking and signature,
 * each starting as an empty string. An instance comes either from create() with chained setters or
 * from readDeltaInfo, whose inherited readContent hands each key to readField. writeTo goes
 * through the inherited writeContent, and the field output comes from writeFields, which writes
 * all five keys, empty ones included. properties, get and set expose the same values by name,
 * using the same key constants as the JSON code.
 */
package com.cyrarix.tl.ai.core.provider.anthropic.messages;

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

public class DeltaInfo extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Name returned by jsonType; it is separate from the JSON key type, which is an ordinary
	 * string property of this class.
	 */
	public static final String DELTA_INFO__TYPE = "DeltaInfo";

	public static final String TYPE__PROP = "type";
	public static final String TEXT__PROP = "text";
	public static final String PARTIAL_JSON__PROP = "partial_json";
	public static final String THINKING__PROP = "thinking";
	public static final String SIGNATURE__PROP = "signature";

	public static DeltaInfo create() {
		return new DeltaInfo();
	}

	/**
	 * Every string field starts as "" rather than null, so a property missing from the input reads
	 * back as an empty string; the setters still store null if given it.
	 */
	private String _type = "";

	private String _text = "";

	private String _partialJson = "";

	private String _thinking = "";

	private String _signature = "";

	protected DeltaInfo() {
		super();
	}

	public final String getType() {
		return _type;
	}

	/**
	 * Returns this so calls chain, e.g. DeltaInfo.create().setType(a).setText(b).
	 */
	public DeltaInfo setType(String value) {
		internalSetType(value);
		return this;
	}

	protected final void internalSetType(String value) {
		_type = value;
	}

	public final String getText() {
		return _text;
	}

	public DeltaInfo setText(String value) {
		internalSetText(value);
		return this;
	}

	protected final void internalSetText(String value) {
		_text = value;
	}

	public final String getPartialJson() {
		return _partialJson;
	}

	public DeltaInfo setPartialJson(String value) {
		internalSetPartialJson(value);
		return this;
	}

	protected final void internalSetPartialJson(String value) {
		_partialJson = value;
	}

	public final String getThinking() {
		return _thinking;
	}

	public DeltaInfo setThinking(String value) {
		internalSetThinking(value);
		return this;
	}

	protected final void internalSetThinking(String value) {
		_thinking = value;
	}

	public final String getSignature() {
		return _signature;
	}

	public DeltaInfo setSignature(String value) {
		internalSetSignature(value);
		return this;
	}

	protected final void internalSetSignature(String value) {
		_signature = value;
	}

	@Override
	public String jsonType() {
		return DELTA_INFO__TYPE;
	}

	/**
	 * Key order here matches the order writeFields emits them; keep both in step, along with get,
	 * set and readField, when adding a property.
	 */
	static final List<String> PROPERTIES;

	static {
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			TYPE__PROP,
			TEXT__PROP,
			PARTIAL_JSON__PROP,
			THINKING__PROP,
			SIGNATURE__PROP));
	}

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/**
	 * Built from an empty argument list, so no property is transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Object get(String field) {
		// A name outside the five keys yields null, which looks the same as a stored null; a null
		// name throws NullPointerException from the string switch.
		switch (field) {
			case TYPE__PROP: return getType();
			case TEXT__PROP: return getText();
			case PARTIAL_JSON__PROP: return getPartialJson();
			case THINKING__PROP: return getThinking();
			case SIGNATURE__PROP: return getSignature();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored and a non-String value throws ClassCastException. Unlike
		// readField, this goes through the final internalSet methods, so an override of a public
		// setter is not called here.
		switch (field) {
			case TYPE__PROP: internalSetType((String) value); break;
			case TEXT__PROP: internalSetText((String) value); break;
			case PARTIAL_JSON__PROP: internalSetPartialJson((String) value); break;
			case THINKING__PROP: internalSetThinking((String) value); break;
			case SIGNATURE__PROP: internalSetSignature((String) value); break;
		}
	}

	/**
	 * Starts from the defaults, so any key absent from the input stays "".
	 */
	public static DeltaInfo readDeltaInfo(JsonReader in) throws IOException {
		DeltaInfo result = new DeltaInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields come first, then the five keys, written even when empty.
		super.writeFields(out);
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(TEXT__PROP);
		out.value(getText());
		out.name(PARTIAL_JSON__PROP);
		out.value(getPartialJson());
		out.name(THINKING__PROP);
		out.value(getThinking());
		out.name(SIGNATURE__PROP);
		out.value(getSignature());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case TEXT__PROP: {
				setText(JsonUtil.nextStringOptional(in));
				break;
			}
			case PARTIAL_JSON__PROP: {
				setPartialJson(JsonUtil.nextStringOptional(in));
				break;
			}
			case THINKING__PROP: {
				setThinking(JsonUtil.nextStringOptional(in));
				break;
			}
			case SIGNATURE__PROP: {
				setSignature(JsonUtil.nextStringOptional(in));
				break;
			}
			default: 
				// Keys not handled above go to the superclass readField.
				super.readField(in, field);
		}
	}

}
