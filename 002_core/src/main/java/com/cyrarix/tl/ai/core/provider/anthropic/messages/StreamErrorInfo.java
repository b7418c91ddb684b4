/*
 * Holds the type and human-readable message of an error reported inside an event stream, and maps
 * them to and from JSON. Instances come from create() or readStreamErrorInfo, which feeds each
 * JSON member to readField; writeTo emits them through writeFields. The string-keyed get and set
 * give reflective access under the same names PROPERTIES lists, so the constants, the switch cases
 * and the JSON keys must stay in step when a property is added.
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

/**
 * Error information of a stream error event.
 */
public class StreamErrorInfo extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Type name for {@link StreamErrorInfo}.
	 */
	public static final String STREAM_ERROR_INFO__TYPE = "StreamErrorInfo";

	/** 
	 * Identifier for the {@link #getType()} property.
	 *
	 * @see #getType()
	 */
	public static final String TYPE__PROP = "type";

	/** 
	 * Identifier for the {@link #getMessage()} property.
	 *
	 * @see #getMessage()
	 */
	public static final String MESSAGE__PROP = "message";

	/**
	 * Creates a {@link StreamErrorInfo} instance.
	 */
	public static StreamErrorInfo create() {
		return new StreamErrorInfo();
	}

	/**
	 * Both fields start as non-null strings, so a fresh instance, or a JSON object that omits a
	 * key, still yields a string from the getters unless a setter receives null.
	 */
	private String _type = "";

	private String _message = "";

	/**
	 * Creates a {@link StreamErrorInfo} instance.
	 *
	 * @see #create()
	 */
	protected StreamErrorInfo() {
		super();
	}

	/**
	 * Error type.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 *
	 * @param value
	 *        The new value for {@link #getType()}.
	 * @see #getType()
	 */
	public StreamErrorInfo setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getType()}.
	 * @see #setType(String)
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Human-readable error message.
	 */
	public final String getMessage() {
		return _message;
	}

	/**
	 * Setter for {@link #getMessage()}.
	 *
	 * @param value
	 *        The new value for {@link #getMessage()}.
	 * @see #getMessage()
	 */
	public StreamErrorInfo setMessage(String value) {
		internalSetMessage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMessage()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getMessage()}.
	 * @see #setMessage(String)
	 */
	protected final void internalSetMessage(String value) {
		_message = value;
	}

	@Override
	public String jsonType() {
		return STREAM_ERROR_INFO__TYPE;
	}

	/**
	 * All properties of {@link StreamErrorInfo} in the order of their declaration.
	 */
    static final List<String> PROPERTIES =
		Collections.unmodifiableList(
			Arrays.asList(
				TYPE__PROP,
				MESSAGE__PROP
			)); 

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * All transient properties of {@link StreamErrorInfo} in the order of their declaration.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// The varargs list is empty, so no property is transient and the shared unmodifiable set
		// stays empty for every instance.
		tmp.addAll(Arrays.<String>asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		// Any name outside PROPERTIES returns null, which callers cannot tell apart from a
		// property whose value is null.
		switch (field) {
			case TYPE__PROP: return getType();
			case MESSAGE__PROP: return getMessage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Names outside PROPERTIES are ignored without error; value must be a String or null,
		// otherwise the cast throws ClassCastException.
		switch (field) {
			case TYPE__PROP: {
				// Reflective writes call the final internal setter directly, whereas readField
				// goes through the overridable setType, so an override of setType affects JSON
				// reading but not this path.
				internalSetType((java.lang.String) value);
				break;
			}
			case MESSAGE__PROP: {
				internalSetMessage((java.lang.String) value);
				break;
			}
		}
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/**
	 * Serializes all properties of {@link StreamErrorInfo} except properties from base types.
	 * 
	 * @param out
	 *        The stream to write JSON to.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base-type fields are written first, then type and message in declaration order, so the
		// JSON member order stays fixed.
		super.writeFields(out);
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(MESSAGE__PROP);
		out.value(getMessage());
	}

	/**
	 * Reads a {@link StreamErrorInfo} instance contents from the given JSON reader.
	 * 
	 * @param in
	 *        The reader to read from.
	 */
	public static StreamErrorInfo readStreamErrorInfo(JsonReader in) throws IOException {
		// Uses the protected constructor directly; readContent drives the object parsing and calls
		// readField once per member name.
		StreamErrorInfo result = new StreamErrorInfo();
		result.readContent(in);
		return result;
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case MESSAGE__PROP: {
				setMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			// Member names this class does not know are handed to the base class rather than
			// dropped here.
			default: super.readField(in, field);
		}
	}

}
