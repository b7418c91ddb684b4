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
 * An instance of some business object type with its attributes.
 */
public class InstanceResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** The message name for this message. */
	public static final String INSTANCE_RESPONSE__TYPE = "InstanceResponse";

	/**
	 * JSON key for the instance identifier; writeFields always emits it, even when empty.
	 */
	public static final String TID__PROP = "tid";

	public static final String TYPE__PROP = "type";

	public static final String ATTRIBUTES__PROP = "attributes";

	public static final String METADATA__PROP = "metadata";

	/** Creates a {@link InstanceResponse} instance. */
	public static InstanceResponse create() {
		return new InstanceResponse();
	}

	/**
	 * Starts as the empty string, so a fresh instance serializes "tid" as "" rather than null.
	 */
	private String _tid = "";

	/**
	 * Null means absent: writeFields skips the "type" key entirely while this is null.
	 */
	private InstanceTypeInfo _type = null;

	/**
	 * Final and insertion-ordered, so the JSON object keeps entries in the order they were added;
	 * setters copy into it instead of replacing it.
	 */
	private final Map<String, String> _attributes = new LinkedHashMap<>();

	private InstanceMetadata _metadata = null;

	/** @see #properties() */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TID__PROP, TYPE__PROP, ATTRIBUTES__PROP, METADATA__PROP));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link InstanceResponse}. */
	protected InstanceResponse() {
		super();
	}

	/**
	 * Getter for property {@value #TID__PROP}.
	 */
	public final String getTid() {
		return _tid;
	}

	/**
	 * @see #getTid()
	 */
	public InstanceResponse setTid(String value) {
		internalSetTid(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTid(String)} without chain setter call.
	 */
	protected final void internalSetTid(String value) {
		_tid = value;
	}

	/**
	 * Getter for property {@value #TYPE__PROP}.
	 */
	public final InstanceTypeInfo getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public InstanceResponse setType(InstanceTypeInfo value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Implementation of {@link #setType(InstanceTypeInfo)} without chain setter call.
	 */
	protected final void internalSetType(InstanceTypeInfo value) {
		_type = value;
	}

	/**
	 * Checks, whether {@link #getType()} has a value.
	 */
	public final boolean hasType() {
		return _type != null;
	}

	/**
	 * Getter for property {@value #ATTRIBUTES__PROP}.
	 */
	public final Map<String, String> getAttributes() {
		return _attributes;
	}

	/**
	 * @see #getAttributes()
	 */
	public InstanceResponse setAttributes(Map<String, String> value) {
		internalSetAttributes(value);
		return this;
	}

	/**
	 * Implementation of {@link #setAttributes(Map)} without chain setter call.
	 */
	protected final void internalSetAttributes(Map<String, String> value) {
		// Null is rejected because the map is final and always written; clear it with an empty map
		// instead.
		if (value == null) {
			throw new IllegalArgumentException("Property 'attributes' cannot be null.");
		}
		// Clearing before copying makes this a full replacement; passing the map returned by
		// getAttributes() would empty it first and lose every entry.
		_attributes.clear();
		_attributes.putAll(value);
	}

	/**
	 * Sets one entry in {@link #getAttributes()}.
	 */
	public InstanceResponse putAttribute(String key, String value) {
		internalPutAttribute(key, value);
		return this;
	}

	/**
	 * Implementation of {@link #putAttribute(String, String)} without chain setter call.
	 */
	protected final void internalPutAttribute(String key, String value) {
		// Unlike setAttributes, a key may be put only once; remove it first to overwrite a value.
		if (_attributes.containsKey(key)) {
			throw new IllegalArgumentException(
				"Property 'attributes' already contains a value for key '" + key + "'.");
		}
		_attributes.put(key, value);
	}

	/**
	 * Removes an entry from {@link #getAttributes()}.
	 */
	public final void removeAttribute(String key) {
		_attributes.remove(key);
	}

	/**
	 * Getter for property {@value #METADATA__PROP}.
	 */
	public final InstanceMetadata getMetadata() {
		return _metadata;
	}

	/**
	 * @see #getMetadata()
	 */
	public InstanceResponse setMetadata(InstanceMetadata value) {
		internalSetMetadata(value);
		return this;
	}

	/**
	 * Implementation of {@link #setMetadata(InstanceMetadata)} without chain setter call.
	 */
	protected final void internalSetMetadata(InstanceMetadata value) {
		_metadata = value;
	}

	/**
	 * Checks, whether {@link #getMetadata()} has a value.
	 */
	public final boolean hasMetadata() {
		return _metadata != null;
	}

	@Override
	public String jsonType() {
		return INSTANCE_RESPONSE__TYPE;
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
		// Unknown field names yield null rather than an exception.
		switch (field) {
			case TID__PROP: return getTid();
			case TYPE__PROP: return getType();
			case ATTRIBUTES__PROP: return getAttributes();
			case METADATA__PROP: return getMetadata();

			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown field names are silently ignored; a value of the wrong type fails with
		// ClassCastException.
		switch (field) {
			case TID__PROP: internalSetTid((String) value); break;
			case TYPE__PROP: internalSetType((InstanceTypeInfo) value); break;
			// Raw cast: entry types are not checked here, so non-string values would only fail
			// later when written.
			case ATTRIBUTES__PROP: internalSetAttributes((Map) value); break;
			case METADATA__PROP: internalSetMetadata((InstanceMetadata) value); break;

		}
	}

	/** Reads a new instance from the given reader. */
	public static InstanceResponse readInstanceResponse(JsonReader in) throws IOException {
		InstanceResponse result = new InstanceResponse();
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
		out.name("tid");
		out.value(getTid());
		// Type and metadata are optional and omitted when null; tid and attributes are always
		// written.
		if (hasType()) {
			out.name("type");
			getType().writeTo(out);
		}
		out.name("attributes");
		out.beginObject();
		for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
			String key = entry.getKey();
			// Attribute values may be null, in which case they are passed to the writer as a null
			// value.
			out.name(key);
			String value = entry.getValue();
			out.value(value);
		}
		out.endObject();
		if (hasMetadata()) {
			out.name("metadata");
			getMetadata().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "tid": {
				setTid(JsonUtil.nextStringOptional(in));
				break;
			}
			case "type": {
				setType(InstanceTypeInfo.readInstanceTypeInfo(in));
				break;
			}
			case "attributes": {
				Map<String, String> newValue = new LinkedHashMap<>();
				in.beginObject();
				while (in.hasNext()) {
					// A repeated key in the input keeps the last value, since this builds a fresh
					// map rather than calling putAttribute.
					newValue.put(in.nextName(), JsonUtil.nextStringOptional(in));
				}
				in.endObject();
				// The whole map is replaced, so attributes from an earlier read are discarded.
				setAttributes(newValue);
				break;
			}
			case "metadata": {
				setMetadata(InstanceMetadata.readInstanceMetadata(in));
				break;
			}
			default:
				// Names not handled here go to the base class.
				super.readField(in, field);
				break;
		}
	}

}
