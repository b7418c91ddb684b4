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
 * Usage of a property by name.
 */
public class PropertyUsage extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link PropertyUsage} type in JSON format. */
	public static final String PROPERTY_USAGE__TYPE = "PropertyUsage";

	/** @see #getOwner() */
	public static final String OWNER__PROP = "owner";

	/** @see #getProperty() */
	public static final String PROPERTY__PROP = "property";

	/** @see #getUsage() */
	public static final String USAGE__PROP = "usage";

	/** Creates a {@link PropertyUsage} instance. */
	public static PropertyUsage create() {
		return new PropertyUsage();
	}

	/**
	 * Strings default to empty, so a fresh instance never returns null. The setters do not reject
	 * null.
	 */
	private String _owner = "";

	private String _property = "";

	private String _usage = "";

	/** Constructor for subclasses. */
	protected PropertyUsage() {
		super();
	}

	/**
	 * Owning type name.
	 */
	public final String getOwner() {
		return _owner;
	}

	/** @see #getOwner() */
	public PropertyUsage setOwner(String value) {
		internalSetOwner(value);
		return this;
	}

	/** Internal setter for {@link #getOwner()} without chain call utility. */
	protected final void internalSetOwner(String value) {
		_owner = value;
	}

	/**
	 * Property name.
	 */
	public final String getProperty() {
		return _property;
	}

	/** @see #getProperty() */
	public PropertyUsage setProperty(String value) {
		internalSetProperty(value);
		return this;
	}

	/** Internal setter for {@link #getProperty()} without chain call utility. */
	protected final void internalSetProperty(String value) {
		_property = value;
	}

	/**
	 * Usage information.
	 */
	public final String getUsage() {
		return _usage;
	}

	/** @see #getUsage() */
	public PropertyUsage setUsage(String value) {
		internalSetUsage(value);
		return this;
	}

	/** Internal setter for {@link #getUsage()} without chain call utility. */
	protected final void internalSetUsage(String value) {
		_usage = value;
	}

	@Override
	public String jsonType() {
		return PROPERTY_USAGE__TYPE;
	}

	/**
	 * All available properties of {@link PropertyUsage}.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] { OWNER__PROP, PROPERTY__PROP, USAGE__PROP, }));

	/**
	 * @see de.haumacher.msgbuf.data.ReflectiveDataObject#transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		// The set is empty, so owner, property and usage are always serialized.
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(new String[] { }));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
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
		// An unknown name returns null, which looks the same as a stored null.
		switch (field) {
			case OWNER__PROP: return getOwner();
			case PROPERTY__PROP: return getProperty();
			case USAGE__PROP: return getUsage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored without an error. A value that is not a String throws
		// ClassCastException.
		switch (field) {
			case OWNER__PROP: internalSetOwner((String) value); break;
			case PROPERTY__PROP: internalSetProperty((String) value); break;
			case USAGE__PROP: internalSetUsage((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static PropertyUsage readPropertyUsage(JsonReader in) throws IOException {
		// This always creates the base type, even when a subclass instance was written.
		PropertyUsage result = new PropertyUsage();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base-class fields come first. All three keys are always written, even when they are
		// empty.
		super.writeFields(out);
		out.name(OWNER__PROP);
		out.value(getOwner());
		out.name(PROPERTY__PROP);
		out.value(getProperty());
		out.name(USAGE__PROP);
		out.value(getUsage());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case OWNER__PROP: {
				// The value read is stored unchanged. If a key repeats, the last occurrence wins.
				String value = JsonUtil.nextStringOptional(in);
				setOwner(value);
				break;
			}
			case PROPERTY__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setProperty(value);
				break;
			}
			case USAGE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setUsage(value);
				break;
			}
			default:
				// Names this class does not know are passed to the base class to handle.
				super.readField(in, field);
				break;
		}
	}

}
