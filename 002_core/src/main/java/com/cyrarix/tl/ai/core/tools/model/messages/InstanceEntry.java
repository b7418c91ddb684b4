package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lightweight reference to a data instance for listing purposes.
 */
public class InstanceEntry extends AbstractDataObject implements ReflectiveDataObject {

	/** 
	 * Creates a {@link InstanceEntry} instance.
	 */
	public static InstanceEntry create() {
		return new InstanceEntry();
	}

	/** Type literal for {@link InstanceEntry}. */
	public static final String INSTANCE_ENTRY__TYPE = "InstanceEntry";

	/** Identifier for the property {@link #getId()}. */
	public static final String ID__PROP = "id";

	/** Identifier for the property {@link #getLabel()}. */
	public static final String LABEL__PROP = "label";

	/** Identifier for the property {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Identifier for the property {@link #getAttributes()}. */
	public static final String ATTRIBUTES__PROP = "attributes";

	private String _id = "";

	private String _label = "";

	private String _type = "";

	/**
	 * The map is final and never replaced; setters copy into it, and the linked map keeps
	 * insertion order so attributes serialize in the order they were added.
	 */
	private final Map<String, String> _attributes = new LinkedHashMap<>();

	/** 
	 * Creates a {@link InstanceEntry} instance.
	 *
	 * @see #create()
	 */
	protected InstanceEntry() { /* Implementation in base class */ }

	/**
	 * Instance ID for use with other tools
	 */
	public final String getId() {
		return _id;
	}

	/**
	 * @see #getId()
	 */
	public InstanceEntry setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()}.
	 * 
	 * @see #getId()
	 */
	protected final void internalSetId(String value) {
		_id = value;
	}

	/**
	 * Human-readable label
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public InstanceEntry setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLabel()}.
	 * 
	 * @see #getLabel()
	 */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/**
	 * Entry type identifier
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public InstanceEntry setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 * 
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Primary attributes
	 * 
	 * @see #putAttribute(String, String)
	 * @see #removeAttribute(String)
	 */
	public final Map<String, String> getAttributes() {
		// Returns the live map, so callers can mutate it directly and bypass the duplicate-key
		// check of putAttribute.
		return _attributes;
	}

	/**
	 * @see #getAttributes()
	 */
	public InstanceEntry setAttributes(Map<String, String> value) {
		internalSetAttributes(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getAttributes()}.
	 * 
	 * @see #getAttributes()
	 */
	protected final void internalSetAttributes(Map<String, String> value) {
		// Null is rejected instead of meaning "clear"; pass an empty map to remove all attributes.
		if (value == null) {
			throw new IllegalArgumentException("Property 'attributes' cannot be null.");
		}
		// Clearing before copying replaces the contents; passing this object's own map would
		// therefore empty it.
		_attributes.clear();
		_attributes.putAll(value);
	}

	/**
	 * @see #getAttributes()
	 */
	public InstanceEntry putAttribute(String key, String value) {
		internalPutAttribute(key, value);
		return this;
	}

	/**
	 * Adds an entry to the property {@link #getAttributes()}.
	 * 
	 * @param key
	 *        The key of the entry to set.
	 * @param value
	 *        The value of the entry to set.
	 */
	protected final void internalPutAttribute(String key, String value) {
		// Adding a key twice is an error rather than an overwrite; use removeAttribute first or
		// setAttributes to replace a value.
		if (_attributes.containsKey(key)) {
			throw new IllegalArgumentException("Property 'attributes' already contains a value for key '" + key + "'.");
		}
		_attributes.put(key, value);
	}

	/**
	 * @see #getAttributes()
	 */
	public final void removeAttribute(String key) {
		_attributes.remove(key);
	}

	/**
	 * The JSON type literal, i.e. {@value #INSTANCE_ENTRY__TYPE}.
	 */
	@Override
	public String jsonType() {
		return INSTANCE_ENTRY__TYPE;
	}

	/** 
	 * All {@link InstanceEntry} property names.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		ID__PROP,
		LABEL__PROP,
		TYPE__PROP,
		ATTRIBUTES__PROP
	));

	/** 
	 * All transient {@link InstanceEntry} property names.
	 * 
	 * @see #transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		
	)));

	/** 
	 * All {@link InstanceEntry} property names.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** 
	 * All transient {@link InstanceEntry} property names.
	 * 
	 * <p>
	 * Properties that are not serialized are called "transient" properties.
	 * </p>
	 */
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case ID__PROP: return getId();
			case LABEL__PROP: return getLabel();
			case TYPE__PROP: return getType();
			case ATTRIBUTES__PROP: return getAttributes();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case ID__PROP: internalSetId((String) value); break;
			case LABEL__PROP: internalSetLabel((String) value); break;
			case TYPE__PROP: internalSetType((String) value); break;
			// Unchecked cast: only the outer type is checked here, so a map with non-String
			// entries is accepted and fails later when read.
			case ATTRIBUTES__PROP: internalSetAttributes((Map<String, String>) value); break;
		}
	}

	/**
	 * Creates a {@link InstanceEntry} instance initialized from JSON.
	 *
	 * @param in The source to read from.
	 * @return The deserialized instance.
	 */
	public static InstanceEntry readInstanceEntry(JsonReader in) throws IOException {
		InstanceEntry result = InstanceEntry.create();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link InstanceEntry} instance to the given JSON writer.
	 *
	 * @param out The writer to write JSON content to.
	 */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(ID__PROP);
		out.value(getId());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(ATTRIBUTES__PROP);
		// Attributes are written as a nested JSON object with one member per key, in the map's
		// iteration order.
		out.beginObject();
		for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
			out.name(entry.getKey());
			out.value(entry.getValue());
		}
		out.endObject();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case ID__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setId(value);
				break;
			}
			case LABEL__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setLabel(value);
				break;
			}
			case TYPE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setType(value);
				break;
			}
			case ATTRIBUTES__PROP: {
				// The attributes are collected into a new map and applied as a whole, so the JSON
				// object replaces all existing attributes rather than merging with them.
				Map<String, String> newValue = new LinkedHashMap<>();
				in.beginObject();
				while (in.hasNext()) {
					// A repeated key within the JSON object overwrites the earlier value here,
					// unlike putAttribute which would reject it.
					newValue.put(in.nextName(), JsonUtil.nextStringOptional(in));
				}
				in.endObject();
				setAttributes(newValue);
				break;
			}
			default:
				super.readField(in, field);
		}
	}

}
