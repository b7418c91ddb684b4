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
import java.util.List;
import java.util.Set;

/**
 * Container/parent information for an instance.
 */
public class InstanceMetadata extends AbstractDataObject implements ReflectiveDataObject {

	/** 
	 * Creates a {@link InstanceMetadata} instance.
	 */
	public static InstanceMetadata create() {
		return new InstanceMetadata();
	}

	/** Type literal for {@link InstanceMetadata}. */
	public static final String INSTANCE_METADATA__TYPE = "InstanceMetadata";

	/** Identifier for the property {@link #getContainer()}. */
	public static final String CONTAINER__PROP = "container";

	/** Identifier for the property {@link #getContainerReference()}. */
	public static final String CONTAINER_REFERENCE__PROP = "containerReference";

	/** Identifier for the property {@link #isTransient()}. */
	public static final String TRANSIENT__PROP = "transient";

	/**
	 * An empty string, not null, stands for "no container" by default.
	 */
	private String _container = "";

	private String _containerReference = "";

	/**
	 * This flag is an ordinary serialized property; it is unrelated to transientProperties, which
	 * stays empty.
	 */
	private boolean _transient = false;

	/** 
	 * Creates a {@link InstanceMetadata} instance.
	 *
	 * @see #create()
	 */
	protected InstanceMetadata() { /* Implementation in base class */ }

	/**
	 * ID of the container
	 */
	public final String getContainer() {
		return _container;
	}

	/**
	 * @see #getContainer()
	 */
	public InstanceMetadata setContainer(String value) {
		internalSetContainer(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContainer()}.
	 * 
	 * @see #getContainer()
	 */
	protected final void internalSetContainer(String value) {
		_container = value;
	}

	/**
	 * Name of the container reference
	 */
	public final String getContainerReference() {
		return _containerReference;
	}

	/**
	 * @see #getContainerReference()
	 */
	public InstanceMetadata setContainerReference(String value) {
		internalSetContainerReference(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContainerReference()}.
	 * 
	 * @see #getContainerReference()
	 */
	protected final void internalSetContainerReference(String value) {
		_containerReference = value;
	}

	/**
	 * Whether this is a transient (virtual) instance
	 */
	public final boolean isTransient() {
		return _transient;
	}

	/**
	 * @see #isTransient()
	 */
	public InstanceMetadata setTransient(boolean value) {
		internalSetTransient(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isTransient()}.
	 * 
	 * @see #isTransient()
	 */
	protected final void internalSetTransient(boolean value) {
		_transient = value;
	}

	/**
	 * The JSON type literal, i.e. {@value #INSTANCE_METADATA__TYPE}.
	 */
	@Override
	public String jsonType() {
		return INSTANCE_METADATA__TYPE;
	}

	/** 
	 * All {@link InstanceMetadata} property names.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		CONTAINER__PROP,
		CONTAINER_REFERENCE__PROP,
		TRANSIENT__PROP
	));

	/** 
	 * All transient {@link InstanceMetadata} property names.
	 * 
	 * @see #transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		
	)));

	/** 
	 * All {@link InstanceMetadata} property names.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** 
	 * All transient {@link InstanceMetadata} property names.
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
			case CONTAINER__PROP: return getContainer();
			case CONTAINER_REFERENCE__PROP: return getContainerReference();
			case TRANSIENT__PROP: return isTransient();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case CONTAINER__PROP: internalSetContainer((String) value); break;
			case CONTAINER_REFERENCE__PROP: internalSetContainerReference((String) value); break;
			// A null Boolean throws a NullPointerException on unboxing into the primitive field.
			case TRANSIENT__PROP: internalSetTransient((Boolean) value); break;
		}
	}

	/**
	 * Creates a {@link InstanceMetadata} instance initialized from JSON.
	 *
	 * @param in The source to read from.
	 * @return The deserialized instance.
	 */
	public static InstanceMetadata readInstanceMetadata(JsonReader in) throws IOException {
		InstanceMetadata result = InstanceMetadata.create();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link InstanceMetadata} instance to the given JSON writer.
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
		out.name(CONTAINER__PROP);
		out.value(getContainer());
		out.name(CONTAINER_REFERENCE__PROP);
		out.value(getContainerReference());
		// Written under the key "transient", which is a Java keyword but a valid JSON member name.
		out.name(TRANSIENT__PROP);
		out.value(isTransient());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case CONTAINER__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setContainer(value);
				break;
			}
			case CONTAINER_REFERENCE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setContainerReference(value);
				break;
			}
			case TRANSIENT__PROP: {
				// A strict boolean read: a JSON null here raises an error rather than keeping the
				// default false.
				boolean value = in.nextBoolean();
				setTransient(value);
				break;
			}
			default:
				super.readField(in, field);
		}
	}

}
