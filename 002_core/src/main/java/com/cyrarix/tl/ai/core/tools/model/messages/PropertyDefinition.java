package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A property of a type, including names, kinds, and cardinalities.
 */
public class PropertyDefinition extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link PropertyDefinition} type in JSON format. */
	public static final String PROPERTY_DEFINITION__TYPE = "PropertyDefinition";

	/** @see #getName() */
	public static final String NAME__PROP = "name";

	/** @see #getKind() */
	public static final String KIND__PROP = "kind";

	/** @see #getType() */
	public static final String TYPE__PROP = "type";

	/** @see #getTypeSimpleName() */
	public static final String TYPE_SIMPLE_NAME__PROP = "typeSimpleName";

	/** @see #getElementType() */
	public static final String ELEMENT_TYPE__PROP = "elementType";

	/** @see #getElementTypeSimpleName() */
	public static final String ELEMENT_TYPE_SIMPLE_NAME__PROP = "elementTypeSimpleName";

	/** @see #isMandatory() */
	public static final String MANDATORY__PROP = "mandatory";

	/** @see #isNullable() */
	public static final String NULLABLE__PROP = "nullable";

	/** @see #isMultiple() */
	public static final String MULTIPLE__PROP = "multiple";

	/** @see #isOrdered() */
	public static final String ORDERED__PROP = "ordered";

	/** @see #isHasExplicitDefault() */
	public static final String HAS_EXPLICIT_DEFAULT__PROP = "hasExplicitDefault";

	/** @see #getDefaultValue() */
	public static final String DEFAULT_VALUE__PROP = "defaultValue";

	/** @see #getEnumValues() */
	public static final String ENUM_VALUES__PROP = "enumValues";

	/** @see #getNestedProperties() */
	public static final String NESTED_PROPERTIES__PROP = "nestedProperties";

	/** Creates a {@link PropertyDefinition} instance. */
	public static PropertyDefinition create() {
		return new PropertyDefinition();
	}

	/**
	 * Every String property starts as the empty string, so a fresh instance never returns null;
	 * only a setter or set(String, Object) can store null, because the setters do not check their
	 * argument.
	 */
	private String _name = "";

	private String _kind = "";

	private String _type = "";

	private String _typeSimpleName = "";

	private String _elementType = "";

	private String _elementTypeSimpleName = "";

	/**
	 * All flags default to false, so a property that was never set reads as optional, non-null,
	 * single-valued and unordered.
	 */
	private boolean _mandatory = false;

	private boolean _nullable = false;

	private boolean _multiple = false;

	private boolean _ordered = false;

	private boolean _hasExplicitDefault = false;

	private String _defaultValue = "";

	/**
	 * Both list fields are final and are only changed in place; the getters hand out these same
	 * lists, so changes through a getter change this object.
	 */
	private final List<String> _enumValues = new ArrayList<>();

	private final List<PropertyDefinition> _nestedProperties = new ArrayList<>();

	/** Constructor for subclasses. */
	protected PropertyDefinition() {
		super();
	}

	/**
	 * The property name.
	 */
	public final String getName() {
		return _name;
	}

	/** @see #getName() */
	public PropertyDefinition setName(String value) {
		internalSetName(value);
		return this;
	}

	/** Internal setter for {@link #getName()} without chain call utility. */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * Logical kind of the property.
	 */
	public final String getKind() {
		return _kind;
	}

	/** @see #getKind() */
	public PropertyDefinition setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/** Internal setter for {@link #getKind()} without chain call utility. */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * Fully qualified Java type name of the property.
	 */
	public final String getType() {
		return _type;
	}

	/** @see #getType() */
	public PropertyDefinition setType(String value) {
		internalSetType(value);
		return this;
	}

	/** Internal setter for {@link #getType()} without chain call utility. */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Simple name of the property type.
	 */
	public final String getTypeSimpleName() {
		return _typeSimpleName;
	}

	/** @see #getTypeSimpleName() */
	public PropertyDefinition setTypeSimpleName(String value) {
		internalSetTypeSimpleName(value);
		return this;
	}

	/** Internal setter for {@link #getTypeSimpleName()} without chain call utility. */
	protected final void internalSetTypeSimpleName(String value) {
		_typeSimpleName = value;
	}

	/**
	 * For collection properties, the fully qualified element type.
	 */
	public final String getElementType() {
		return _elementType;
	}

	/** @see #getElementType() */
	public PropertyDefinition setElementType(String value) {
		internalSetElementType(value);
		return this;
	}

	/** Internal setter for {@link #getElementType()} without chain call utility. */
	protected final void internalSetElementType(String value) {
		_elementType = value;
	}

	/**
	 * Simple element type name for collection properties.
	 */
	public final String getElementTypeSimpleName() {
		return _elementTypeSimpleName;
	}

	/** @see #getElementTypeSimpleName() */
	public PropertyDefinition setElementTypeSimpleName(String value) {
		internalSetElementTypeSimpleName(value);
		return this;
	}

	/** Internal setter for {@link #getElementTypeSimpleName()} without chain call utility. */
	protected final void internalSetElementTypeSimpleName(String value) {
		_elementTypeSimpleName = value;
	}

	/**
	 * Whether the property is mandatory.
	 */
	public final boolean isMandatory() {
		return _mandatory;
	}

	/** @see #isMandatory() */
	public PropertyDefinition setMandatory(boolean value) {
		internalSetMandatory(value);
		return this;
	}

	/** Internal setter for {@link #isMandatory()} without chain call utility. */
	protected final void internalSetMandatory(boolean value) {
		_mandatory = value;
	}

	/**
	 * Whether null is allowed for this property.
	 */
	public final boolean isNullable() {
		return _nullable;
	}

	/** @see #isNullable() */
	public PropertyDefinition setNullable(boolean value) {
		internalSetNullable(value);
		return this;
	}

	/** Internal setter for {@link #isNullable()} without chain call utility. */
	protected final void internalSetNullable(boolean value) {
		_nullable = value;
	}

	/**
	 * Whether this property holds multiple values.
	 */
	public final boolean isMultiple() {
		return _multiple;
	}

	/** @see #isMultiple() */
	public PropertyDefinition setMultiple(boolean value) {
		internalSetMultiple(value);
		return this;
	}

	/** Internal setter for {@link #isMultiple()} without chain call utility. */
	protected final void internalSetMultiple(boolean value) {
		_multiple = value;
	}

	/**
	 * Whether collection values are ordered.
	 */
	public final boolean isOrdered() {
		return _ordered;
	}

	/** @see #isOrdered() */
	public PropertyDefinition setOrdered(boolean value) {
		internalSetOrdered(value);
		return this;
	}

	/** Internal setter for {@link #isOrdered()} without chain call utility. */
	protected final void internalSetOrdered(boolean value) {
		_ordered = value;
	}

	/**
	 * Whether metadata explicitly defines a default value for the property.
	 */
	public final boolean isHasExplicitDefault() {
		return _hasExplicitDefault;
	}

	/** @see #isHasExplicitDefault() */
	public PropertyDefinition setHasExplicitDefault(boolean value) {
		internalSetHasExplicitDefault(value);
		return this;
	}

	/** Internal setter for {@link #isHasExplicitDefault()} without chain call utility. */
	protected final void internalSetHasExplicitDefault(boolean value) {
		_hasExplicitDefault = value;
	}

	/**
	 * String representation of the explicit default value (if any).
	 */
	public final String getDefaultValue() {
		return _defaultValue;
	}

	/** @see #getDefaultValue() */
	public PropertyDefinition setDefaultValue(String value) {
		internalSetDefaultValue(value);
		return this;
	}

	/** Internal setter for {@link #getDefaultValue()} without chain call utility. */
	protected final void internalSetDefaultValue(String value) {
		_defaultValue = value;
	}

	/**
	 * Ordered list of enum values for enum properties.
	 */
	public final List<String> getEnumValues() {
		return _enumValues;
	}

	/** @see #getEnumValues() */
	public PropertyDefinition setEnumValues(List<? extends String> value) {
		internalSetEnumValues(value);
		return this;
	}

	/** Internal setter for {@link #getEnumValues()} without chain call utility. */
	protected final void internalSetEnumValues(List<? extends String> value) {
		// The clear runs first, so passing the list returned by getEnumValues() leaves it empty,
		// and passing null throws only after the old values are gone.
		_enumValues.clear();
		_enumValues.addAll(value);
	}

	/** @see #getEnumValues() */
	public PropertyDefinition addEnumValue(String value) {
		internalAddEnumValue(value);
		return this;
	}

	/** Implementation of {@link #addEnumValue(String)} without chain call utility. */
	protected final void internalAddEnumValue(String value) {
		// Duplicates and null are accepted; nothing here checks the value.
		_enumValues.add(value);
	}

	/** @see #getEnumValues() */
	public final void removeEnumValue(String value) {
		// Removes only the first equal entry, so a value added twice needs two calls to remove.
		_enumValues.remove(value);
	}

	/**
	 * Nested property definitions.
	 */
	public final List<PropertyDefinition> getNestedProperties() {
		return _nestedProperties;
	}

	/** @see #getNestedProperties() */
	public PropertyDefinition setNestedProperties(List<? extends PropertyDefinition> value) {
		internalSetNestedProperties(value);
		return this;
	}

	/** Internal setter for {@link #getNestedProperties()} without chain call utility. */
	protected final void internalSetNestedProperties(List<? extends PropertyDefinition> value) {
		// The null check comes before the clear, so a rejected null leaves the current nested
		// properties unchanged.
		if (value == null) throw new IllegalArgumentException("Property 'nestedProperties' cannot be null.");
		_nestedProperties.clear();
		_nestedProperties.addAll(value);
	}

	/** @see #getNestedProperties() */
	public PropertyDefinition addNestedProperty(PropertyDefinition value) {
		internalAddNestedProperty(value);
		return this;
	}

	/** Implementation of {@link #addNestedProperty(PropertyDefinition)} without chain call utility. */
	protected final void internalAddNestedProperty(PropertyDefinition value) {
		// The same instance may be added more than once, and nothing stops a definition from being
		// added to its own list. If it is, writeFields recurses without end.
		_nestedProperties.add(value);
	}

	/** @see #getNestedProperties() */
	public final void removeNestedProperty(PropertyDefinition value) {
		// Removes the first element equal to the argument. This uses equals(), so it depends on
		// how the base class defines equality.
		_nestedProperties.remove(value);
	}

	@Override
	public String jsonType() {
		return PROPERTY_DEFINITION__TYPE;
	}

	/**
	 * All available properties of {@link PropertyDefinition}.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] { NAME__PROP, KIND__PROP, TYPE__PROP, TYPE_SIMPLE_NAME__PROP, ELEMENT_TYPE__PROP, ELEMENT_TYPE_SIMPLE_NAME__PROP, MANDATORY__PROP, NULLABLE__PROP, MULTIPLE__PROP, ORDERED__PROP, HAS_EXPLICIT_DEFAULT__PROP, DEFAULT_VALUE__PROP, ENUM_VALUES__PROP, NESTED_PROPERTIES__PROP, }));

	/**
	 * Properties not serialized in JSON.
	 * @see de.haumacher.msgbuf.data.ReflectiveDataObject#transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		// The set is empty, so every property listed in PROPERTIES is serialized.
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
		// Unknown names fall through to null, which cannot be told apart from a property whose
		// value is null.
		switch (field) {
			case NAME__PROP: return getName();
			case KIND__PROP: return getKind();
			case TYPE__PROP: return getType();
			case TYPE_SIMPLE_NAME__PROP: return getTypeSimpleName();
			case ELEMENT_TYPE__PROP: return getElementType();
			case ELEMENT_TYPE_SIMPLE_NAME__PROP: return getElementTypeSimpleName();
			case MANDATORY__PROP: return isMandatory();
			case NULLABLE__PROP: return isNullable();
			case MULTIPLE__PROP: return isMultiple();
			case ORDERED__PROP: return isOrdered();
			case HAS_EXPLICIT_DEFAULT__PROP: return isHasExplicitDefault();
			case DEFAULT_VALUE__PROP: return getDefaultValue();
			case ENUM_VALUES__PROP: return getEnumValues();
			case NESTED_PROPERTIES__PROP: return getNestedProperties();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored without an error. A value of the wrong type throws
		// ClassCastException, and a null Boolean throws NullPointerException when it is unboxed
		// into the primitive flag.
		switch (field) {
			case NAME__PROP: internalSetName((String) value); break;
			case KIND__PROP: internalSetKind((String) value); break;
			case TYPE__PROP: internalSetType((String) value); break;
			case TYPE_SIMPLE_NAME__PROP: internalSetTypeSimpleName((String) value); break;
			case ELEMENT_TYPE__PROP: internalSetElementType((String) value); break;
			case ELEMENT_TYPE_SIMPLE_NAME__PROP: internalSetElementTypeSimpleName((String) value); break;
			case MANDATORY__PROP: internalSetMandatory((Boolean) value); break;
			case NULLABLE__PROP: internalSetNullable((Boolean) value); break;
			case MULTIPLE__PROP: internalSetMultiple((Boolean) value); break;
			case ORDERED__PROP: internalSetOrdered((Boolean) value); break;
			case HAS_EXPLICIT_DEFAULT__PROP: internalSetHasExplicitDefault((Boolean) value); break;
			case DEFAULT_VALUE__PROP: internalSetDefaultValue((String) value); break;
			// The raw value is converted to a typed list before the setter clears the current
			// contents.
			case ENUM_VALUES__PROP: internalSetEnumValues(Conversions.asList(String.class, value)); break;
			case NESTED_PROPERTIES__PROP: internalSetNestedProperties(Conversions.asList(PropertyDefinition.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static PropertyDefinition readPropertyDefinition(JsonReader in) throws IOException {
		// This always creates a plain PropertyDefinition, so a subclass instance written to JSON
		// comes back as the base type.
		PropertyDefinition result = new PropertyDefinition();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base-class fields are written first, ahead of this type's own keys.
		super.writeFields(out);
		// Every key is written on every call, even when it holds an empty string, false or an
		// empty list. A reader therefore always sees the full set of keys.
		out.name(NAME__PROP);
		out.value(getName());
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(TYPE_SIMPLE_NAME__PROP);
		out.value(getTypeSimpleName());
		out.name(ELEMENT_TYPE__PROP);
		out.value(getElementType());
		out.name(ELEMENT_TYPE_SIMPLE_NAME__PROP);
		out.value(getElementTypeSimpleName());
		out.name(MANDATORY__PROP);
		out.value(isMandatory());
		out.name(NULLABLE__PROP);
		out.value(isNullable());
		out.name(MULTIPLE__PROP);
		out.value(isMultiple());
		out.name(ORDERED__PROP);
		out.value(isOrdered());
		out.name(HAS_EXPLICIT_DEFAULT__PROP);
		out.value(isHasExplicitDefault());
		out.name(DEFAULT_VALUE__PROP);
		out.value(getDefaultValue());
		out.name(ENUM_VALUES__PROP);
		out.beginArray();
		for (String x : getEnumValues()) {
			out.value(x);
		}
		out.endArray();
		out.name(NESTED_PROPERTIES__PROP);
		out.beginArray();
		for (PropertyDefinition x : getNestedProperties()) {
			// Each nested definition writes itself recursively, so the JSON depth grows with the
			// nesting depth.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case NAME__PROP: {
				// The value read is stored as it is; no check replaces it with the empty-string
				// default.
				String value = JsonUtil.nextStringOptional(in);
				setName(value);
				break;
			}
			case KIND__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setKind(value);
				break;
			}
			case TYPE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setType(value);
				break;
			}
			case TYPE_SIMPLE_NAME__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setTypeSimpleName(value);
				break;
			}
			case ELEMENT_TYPE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setElementType(value);
				break;
			}
			case ELEMENT_TYPE_SIMPLE_NAME__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setElementTypeSimpleName(value);
				break;
			}
			case MANDATORY__PROP: {
				// The reader must be positioned on a JSON boolean here; any other token fails in
				// nextBoolean.
				boolean value = in.nextBoolean();
				setMandatory(value);
				break;
			}
			case NULLABLE__PROP: {
				boolean value = in.nextBoolean();
				setNullable(value);
				break;
			}
			case MULTIPLE__PROP: {
				boolean value = in.nextBoolean();
				setMultiple(value);
				break;
			}
			case ORDERED__PROP: {
				boolean value = in.nextBoolean();
				setOrdered(value);
				break;
			}
			case HAS_EXPLICIT_DEFAULT__PROP: {
				boolean value = in.nextBoolean();
				setHasExplicitDefault(value);
				break;
			}
			case DEFAULT_VALUE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setDefaultValue(value);
				break;
			}
			case ENUM_VALUES__PROP: {
				// Values are collected into a fresh list and stored in one step. If the key
				// appears twice, the last array replaces the earlier one instead of adding to it.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					String x;
					x = JsonUtil.nextStringOptional(in);
					newValue.add(x);
				}
				in.endArray();
				setEnumValues(newValue);
				break;
			}
			case NESTED_PROPERTIES__PROP: {
				List<PropertyDefinition> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					PropertyDefinition x;
					// Each element is read as a full PropertyDefinition, recursing to any depth.
					x = PropertyDefinition.readPropertyDefinition(in);
					newValue.add(x);
				}
				in.endArray();
				// The list is built before the setter runs, so a read that fails part-way leaves
				// the previous nested properties in place.
				setNestedProperties(newValue);
				break;
			}
			default:
				// Names this class does not know are passed to the base class to handle.
				super.readField(in, field);
				break;
		}
	}

}
