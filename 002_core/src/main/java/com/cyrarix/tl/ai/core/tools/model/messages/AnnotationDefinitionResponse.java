/*
 * Message object holding the schema of an annotation configuration interface: its name, XML tag,
 * abstract flag, super interfaces and property definitions. Setters return the instance so calls
 * chain; get and set reach the same five properties by their name constants, and writeFields and
 * readField map them to and from JSON, handing each property entry to PropertyDefinition.
 * Instances come from create or readAnnotationDefinitionResponse; the two list fields start empty
 * and are never replaced, only refilled.
 */
package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Response describing the schema of an annotation configuration interface.
 */
public class AnnotationDefinitionResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link AnnotationDefinitionResponse} type in JSON format. */
	public static final String ANNOTATION_DEFINITION_RESPONSE__TYPE = "AnnotationDefinitionResponse";

	/** Identifier for the {@link #getConfigInterface() configInterface} property. */
	public static final String CONFIG_INTERFACE__PROP = "configInterface";

	/** Identifier for the {@link #getTagName() tagName} property. */
	public static final String TAG_NAME__PROP = "tagName";

	/** Identifier for the {@link #isAbstract() abstract} property. */
	public static final String ABSTRACT__PROP = "abstract";

	/** Identifier for the {@link #getSuperInterfaces() superInterfaces} property. */
	public static final String SUPER_INTERFACES__PROP = "superInterfaces";

	/** Identifier for the {@link #getProperties() properties} property. */
	public static final String PROPERTIES__PROP = "properties";

	/**
	 * Creates a {@link AnnotationDefinitionResponse} instance.
	 */
	public static AnnotationDefinitionResponse create() {
		// Fields start as empty text, false and empty lists.
		return new AnnotationDefinitionResponse();
	}

	/**
	 * Defaults are empty text rather than null, so an unset name still writes as a JSON string.
	 */
	private String _configInterface = "";

	private String _tagName = "";

	private boolean _abstract = false;

	/**
	 * Final: the setters clear and refill this list, so a list obtained from getSuperInterfaces
	 * keeps showing the current content.
	 */
	private final List<String> _superInterfaces = new ArrayList<>();

	private final List<PropertyDefinition> _properties = new ArrayList<>();

	/**
	 * Creates a {@link AnnotationDefinitionResponse} instance.
	 *
	 * @see #create()
	 */
	protected AnnotationDefinitionResponse() {
		super();
	}

	/**
	 * The fully qualified name of the configuration interface.
	 */
	public final String getConfigInterface() {
		return _configInterface;
	}

	/**
	 * @see #getConfigInterface()
	 */
	public AnnotationDefinitionResponse setConfigInterface(String value) {
		_configInterface = value;
		return this;
	}

	/**
	 * The XML tag of the annotation.
	 */
	public final String getTagName() {
		return _tagName;
	}

	/**
	 * @see #getTagName()
	 */
	public AnnotationDefinitionResponse setTagName(String value) {
		_tagName = value;
		return this;
	}

	/**
	 * Whether the configuration interface is abstract.
	 */
	public final boolean isAbstract() {
		return _abstract;
	}

	/**
	 * @see #isAbstract()
	 */
	public AnnotationDefinitionResponse setAbstract(boolean value) {
		_abstract = value;
		return this;
	}

	/**
	 * The qualified names of the interfaces that the configuration interface extends.
	 */
	public final List<String> getSuperInterfaces() {
		// Returns the live list, not a copy; changes made through it change this object and what
		// writeFields emits.
		return _superInterfaces;
	}

	/**
	 * @see #getSuperInterfaces()
	 */
	public AnnotationDefinitionResponse setSuperInterfaces(List<? extends String> value) {
		// null is rejected; an empty list clears the property.
		if (value == null)
			throw new IllegalArgumentException("Property 'superInterfaces' cannot be null.");
		_superInterfaces.clear();
		_superInterfaces.addAll(value);
		return this;
	}

	/**
	 * @see #getSuperInterfaces()
	 */
	public AnnotationDefinitionResponse addSuperInterface(String value) {
		// Appends at the end; duplicates are kept.
		_superInterfaces.add(value);
		return this;
	}

	/**
	 * The properties of the annotation.
	 */
	public final List<PropertyDefinition> getProperties() {
		return _properties;
	}

	/**
	 * @see #getProperties()
	 */
	public AnnotationDefinitionResponse setProperties(List<? extends PropertyDefinition> value) {
		if (value == null)
			throw new IllegalArgumentException("Property 'properties' cannot be null.");
		_properties.clear();
		_properties.addAll(value);
		return this;
	}

	/**
	 * @see #getProperties()
	 */
	public AnnotationDefinitionResponse addProperty(PropertyDefinition value) {
		_properties.add(value);
		return this;
	}

	@Override
	public String jsonType() {
		// The name that tags this type in JSON.
		return ANNOTATION_DEFINITION_RESPONSE__TYPE;
	}

	/**
	 * The fields of this class.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(CONFIG_INTERFACE__PROP,
		TAG_NAME__PROP, ABSTRACT__PROP, SUPER_INTERFACES__PROP, PROPERTIES__PROP));

	@Override
	public List<String> properties() {
		// The same order in which writeFields writes the properties.
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		// No property is left out of serialization.
		return Set.of();
	}

	@Override
	public Object get(String field) {
		// An unknown field name gives null rather than an error.
		switch (field) {
		case CONFIG_INTERFACE__PROP: return getConfigInterface();
		case TAG_NAME__PROP: return getTagName();
		case ABSTRACT__PROP: return isAbstract();
		case SUPER_INTERFACES__PROP: return getSuperInterfaces();
		case PROPERTIES__PROP: return getProperties();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored; for ABSTRACT the cast unboxes, so a null value throws a
		// NullPointerException.
		switch (field) {
		case CONFIG_INTERFACE__PROP: setConfigInterface((String) value); break;
		case TAG_NAME__PROP: setTagName((String) value); break;
		case ABSTRACT__PROP: setAbstract((boolean) value); break;
		// Conversions.asList turns the untyped value into a typed list before the setter copies it
		// in.
		case SUPER_INTERFACES__PROP: setSuperInterfaces(Conversions.asList(String.class, value)); break;
		case PROPERTIES__PROP: setProperties(Conversions.asList(PropertyDefinition.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationDefinitionResponse readAnnotationDefinitionResponse(JsonReader in) throws IOException {
		// Uses the protected constructor; readContent, inherited from AbstractDataObject, fills
		// the fields, with readField below handling this class's names.
		AnnotationDefinitionResponse result = new AnnotationDefinitionResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		// writeContent is inherited from AbstractDataObject; the fields of this class come from
		// writeFields.
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields first.
		super.writeFields(out);
		out.name(CONFIG_INTERFACE__PROP);
		out.value(getConfigInterface());
		out.name(TAG_NAME__PROP);
		out.value(getTagName());
		out.name(ABSTRACT__PROP);
		out.value(isAbstract());
		out.name(SUPER_INTERFACES__PROP);
		// Lists are always written as JSON arrays, even when empty, e.g. "superInterfaces": [].
		out.beginArray();
		for (String x : getSuperInterfaces()) {
			out.value(x);
		}
		out.endArray();
		out.name(PROPERTIES__PROP);
		out.beginArray();
		for (PropertyDefinition x : getProperties()) {
			// Each property definition writes itself as a nested JSON value.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
		case CONFIG_INTERFACE__PROP: setConfigInterface(in.nextString()); break;
		case TAG_NAME__PROP: setTagName(in.nextString()); break;
		case ABSTRACT__PROP: setAbstract(in.nextBoolean()); break;
		// The array is collected into a new list and then copied in by the setter, replacing any
		// earlier content.
		case SUPER_INTERFACES__PROP: {
			List<String> newValue = new ArrayList<>();
			in.beginArray();
			while (in.hasNext()) {
				newValue.add(in.nextString());
			}
			in.endArray();
			setSuperInterfaces(newValue);
			break;
		}
		case PROPERTIES__PROP: {
			List<PropertyDefinition> newValue = new ArrayList<>();
			in.beginArray();
			while (in.hasNext()) {
				newValue.add(PropertyDefinition.readPropertyDefinition(in));
			}
			in.endArray();
			setProperties(newValue);
			break;
		}
		default:
			// Names not handled here go to the base class.
			super.readField(in, field);
		}
	}

}
