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
 * One output item as carried by streaming events; depending on its type, only some of the string
 * fields are meaningful.
 */
public class OutputItemInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link OutputItemInfo} data type. */
	public static final String OUTPUT_ITEM_INFO__TYPE = "OutputItemInfo";

	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name for {@link #getCallId()}. */
	public static final String CALL_ID__PROP = "call_id";

	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";

	/** Property name for {@link #getId()}. */
	public static final String ID__PROP = "id";

	/** Property name for {@link #getArguments()}. */
	public static final String ARGUMENTS__PROP = "arguments";

	/** Property name for {@link #getEncryptedContent()}. */
	public static final String ENCRYPTED_CONTENT__PROP = "encrypted_content";

	/** Creates a {@link OutputItemInfo} instance. */
	public static OutputItemInfo create() {
		return new OutputItemInfo();
	}

	/**
	 * All six fields start as empty strings, so every key is always written even when it does not
	 * apply to the item type.
	 */
	private String _type = "";
	private String _callId = "";
	private String _name = "";
	private String _id = "";
	/**
	 * Holds the arguments as one JSON-encoded string; nothing here parses or checks that text.
	 */
	private String _arguments = "";
	private String _encryptedContent = "";

	/**
	 * Creates a {@link OutputItemInfo} instance.
	 *
	 * @see #create()
	 */
	protected OutputItemInfo() {
		super();
	}

	/** Value of {@link #getType()}. */
	public final String getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 */
	public OutputItemInfo setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * @see "Tool call id"
	 */
	public final String getCallId() {
		return _callId;
	}

	/**
	 * Setter for {@link #getCallId()}.
	 */
	public OutputItemInfo setCallId(String value) {
		internalSetCallId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getCallId()}.
	 */
	protected final void internalSetCallId(String value) {
		_callId = value;
	}

	/**
	 * @see "Function name"
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * Setter for {@link #getName()}.
	 */
	public OutputItemInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getName()}.
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * @see "Message item id"
	 */
	public final String getId() {
		return _id;
	}

	/**
	 * Setter for {@link #getId()}.
	 */
	public OutputItemInfo setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()}.
	 */
	protected final void internalSetId(String value) {
		_id = value;
	}

	/**
	 * @see "JSON-encoded arguments (string)"
	 */
	public final String getArguments() {
		return _arguments;
	}

	/**
	 * Setter for {@link #getArguments()}.
	 */
	public OutputItemInfo setArguments(String value) {
		internalSetArguments(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArguments()}.
	 */
	protected final void internalSetArguments(String value) {
		_arguments = value;
	}

	/** Value of {@link #getEncryptedContent()}. */
	public final String getEncryptedContent() {
		return _encryptedContent;
	}

	/**
	 * Setter for {@link #getEncryptedContent()}.
	 */
	public OutputItemInfo setEncryptedContent(String value) {
		internalSetEncryptedContent(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getEncryptedContent()}.
	 */
	protected final void internalSetEncryptedContent(String value) {
		_encryptedContent = value;
	}

	@Override
	public String jsonType() {
		return OUTPUT_ITEM_INFO__TYPE;
	}

	/** All properties of the type <code>OutputItemInfo</code> in the order of their declaration. */
	static final List<String> PROPERTIES =
		Collections.unmodifiableList(Arrays.asList(TYPE__PROP, CALL_ID__PROP, NAME__PROP, ID__PROP, ARGUMENTS__PROP, ENCRYPTED_CONTENT__PROP));

	/** @see #PROPERTIES */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** The transient properties of <code>OutputItemInfo</code>. */
	static final Set<String> TRANSIENT_PROPERTIES =
		Collections.unmodifiableSet(fillTransientProperties(new HashSet<>()));

	private static Set<String> fillTransientProperties(HashSet<String> result) {
		// No properties are transient, so every entry in PROPERTIES takes part in reflective
		// access.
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
			case CALL_ID__PROP: return getCallId();
			case NAME__PROP: return getName();
			case ID__PROP: return getId();
			case ARGUMENTS__PROP: return getArguments();
			case ENCRYPTED_CONTENT__PROP: return getEncryptedContent();
			// Unknown names return null; a known field can also return null after a JSON null was
			// read into it.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Every property is a String, so any other value type throws ClassCastException here.
			case TYPE__PROP: internalSetType((String) value); break;
			case CALL_ID__PROP: internalSetCallId((String) value); break;
			case NAME__PROP: internalSetName((String) value); break;
			case ID__PROP: internalSetId((String) value); break;
			case ARGUMENTS__PROP: internalSetArguments((String) value); break;
			case ENCRYPTED_CONTENT__PROP: internalSetEncryptedContent((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static OutputItemInfo readOutputItemInfo(JsonReader in) throws IOException {
		OutputItemInfo result = new OutputItemInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The base fields come first, then the properties in declaration order; nothing in this
		// method depends on that order.
		super.writeFields(out);
		out.name(TYPE__PROP);
		// Unlike the optional object fields in the event types, these are written without a
		// presence check, including empty strings.
		out.value(getType());
		out.name(CALL_ID__PROP);
		out.value(getCallId());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(ID__PROP);
		out.value(getId());
		out.name(ARGUMENTS__PROP);
		out.value(getArguments());
		out.name(ENCRYPTED_CONTENT__PROP);
		out.value(getEncryptedContent());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				// A JSON null may store null here; writeFields then passes that null on to the
				// writer.
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case CALL_ID__PROP: {
				setCallId(JsonUtil.nextStringOptional(in));
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case ARGUMENTS__PROP: {
				setArguments(JsonUtil.nextStringOptional(in));
				break;
			}
			case ENCRYPTED_CONTENT__PROP: {
				setEncryptedContent(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Keys that have no case here go to the base class, so new keys from the server
				// can be read without changing this switch.
				super.readField(in, field);
				break;
		}
	}

}
