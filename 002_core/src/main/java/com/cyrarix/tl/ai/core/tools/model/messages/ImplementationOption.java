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
 * A concrete implementation that can be used when creating an instance.
 */
public class ImplementationOption extends AbstractDataObject implements ReflectiveDataObject {

	/** 
	 * Creates a {@link ImplementationOption} instance.
	 */
	public static ImplementationOption create() {
		return new ImplementationOption();
	}

	/** Type literal for {@link ImplementationOption}. */
	public static final String IMPLEMENTATION_OPTION__TYPE = "ImplementationOption";

	/** Identifier for the property {@link #getTagName()}. */
	public static final String TAG_NAME__PROP = "tagName";

	/** Identifier for the property {@link #getConfigInterface()}. */
	public static final String CONFIG_INTERFACE__PROP = "configInterface";

	/** Identifier for the property {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";

	/**
	 * Starts as an empty string rather than null, so a fresh instance serializes a string value
	 * for every property even if no setter was called.
	 */
	private String _tagName = "";

	private String _configInterface = "";

	private String _description = "";

	/** 
	 * Creates a {@link ImplementationOption} instance.
	 *
	 * @see #create()
	 */
	protected ImplementationOption() { /* Implementation in base class */ }

	/**
	 * XML tag name to identify this implementation
	 */
	public final String getTagName() {
		return _tagName;
	}

	/**
	 * @see #getTagName()
	 */
	public ImplementationOption setTagName(String value) {
		// No null check here; a null tag name is stored as given and later written by writeFields
		// as whatever the writer emits for a null string.
		internalSetTagName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTagName()}.
	 * 
	 * @see #getTagName()
	 */
	protected final void internalSetTagName(String value) {
		_tagName = value;
	}

	/**
	 * Interface/type of configuration for this implementation
	 */
	public final String getConfigInterface() {
		return _configInterface;
	}

	/**
	 * @see #getConfigInterface()
	 */
	public ImplementationOption setConfigInterface(String value) {
		internalSetConfigInterface(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getConfigInterface()}.
	 * 
	 * @see #getConfigInterface()
	 */
	protected final void internalSetConfigInterface(String value) {
		_configInterface = value;
	}

	/**
	 * Brief description of what this implementation/type does
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * @see #getDescription()
	 */
	public ImplementationOption setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDescription()}.
	 * 
	 * @see #getDescription()
	 */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	/**
	 * The JSON type literal, i.e. {@value #IMPLEMENTATION_OPTION__TYPE}.
	 */
	@Override
	public String jsonType() {
		return IMPLEMENTATION_OPTION__TYPE;
	}

	/** 
	 * All {@link ImplementationOption} property names.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TAG_NAME__PROP,
		CONFIG_INTERFACE__PROP,
		DESCRIPTION__PROP
	));

	/** 
	 * All transient {@link ImplementationOption} property names.
	 * 
	 * @see #transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		
	)));

	/** 
	 * All {@link ImplementationOption} property names.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** 
	 * All transient {@link ImplementationOption} property names.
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
		// Names outside the declared properties fall through and yield null, which is
		// indistinguishable from a property explicitly set to null.
		switch (property) {
			case TAG_NAME__PROP: return getTagName();
			case CONFIG_INTERFACE__PROP: return getConfigInterface();
			case DESCRIPTION__PROP: return getDescription();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			// The cast fails with a ClassCastException if a non-String is passed; unknown property
			// names are silently ignored.
			case TAG_NAME__PROP: internalSetTagName((String) value); break;
			case CONFIG_INTERFACE__PROP: internalSetConfigInterface((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
		}
	}

	/**
	 * Creates a {@link ImplementationOption} instance initialized from JSON.
	 *
	 * @param in The source to read from.
	 * @return The deserialized instance.
	 */
	public static ImplementationOption readImplementationOption(JsonReader in) throws IOException {
		// The instance starts from the field defaults, so any property absent from the JSON keeps
		// its empty-string value.
		ImplementationOption result = ImplementationOption.create();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link ImplementationOption} instance to the given JSON writer.
	 *
	 * @param out The writer to write JSON content to.
	 */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields are written first so that any base content precedes the three
		// properties of this type.
		super.writeFields(out);
		out.name(TAG_NAME__PROP);
		out.value(getTagName());
		out.name(CONFIG_INTERFACE__PROP);
		out.value(getConfigInterface());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TAG_NAME__PROP: {
				// The optional read accepts a JSON null, so a parsed tag name may end up null
				// rather than empty.
				String value = JsonUtil.nextStringOptional(in);
				setTagName(value);
				break;
			}
			case CONFIG_INTERFACE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setConfigInterface(value);
				break;
			}
			case DESCRIPTION__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setDescription(value);
				break;
			}
			// Unrecognized fields are delegated to the base class, which decides whether to skip
			// them or fail.
			default:
				super.readField(in, field);
		}
	}

}
