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
 * Content block info.
 */
public class ContentBlockInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ContentBlockInfo} type in JSON format. */
	public static final String CONTENT_BLOCK_INFO__TYPE = "ContentBlockInfo";

	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name for {@link #getId()}. */
	public static final String ID__PROP = "id";

	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";

	/** Creates a new instance of type {@link ContentBlockInfo}. */
	public static ContentBlockInfo create() {
		return new ContentBlockInfo();
	}

	/**
	 * All three strings start empty, so writeFields never writes null unless a setter or reader
	 * stored one.
	 */
	private String _type = "";

	private String _id = "";

	private String _name = "";

	/** Constructor for {@link ContentBlockInfo}. */
	protected ContentBlockInfo() {
	}

	/**
	 * The "type" property.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public ContentBlockInfo setType(String value) {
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
	 * The "id" property.
	 */
	public final String getId() {
		return _id;
	}

	/**
	 * @see #getId()
	 */
	public ContentBlockInfo setId(String value) {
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
	 * The "name" property.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public ContentBlockInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getName()}.
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	@Override
	public String jsonType() {
		return CONTENT_BLOCK_INFO__TYPE;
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
			case TYPE__PROP: return getType();
			case ID__PROP: return getId();
			case NAME__PROP: return getName();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TYPE__PROP: internalSetType((String) value); break;
			case ID__PROP: internalSetId((String) value); break;
			case NAME__PROP: internalSetName((String) value); break;
		}
	}

	/**
	 * Creates a new {@link ContentBlockInfo} and configures it from the given JSON input.
	 */
	public static ContentBlockInfo readContentBlockInfo(JsonReader in) throws IOException {
		ContentBlockInfo result = new ContentBlockInfo();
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
		// Type, id and name are always written, even when empty, so a text block still carries
		// "id" and "name" keys.
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(ID__PROP);
		out.value(getId());
		out.name(NAME__PROP);
		out.value(getName());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				// A JSON null for any of these fields is accepted and stored.
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Unrecognized keys, for example a block's "text" or "input", go to the base class
				// handler.
				super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
		TYPE__PROP,
		ID__PROP,
		NAME__PROP
	}));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
	})));

}
