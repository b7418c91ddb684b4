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
 * Meta data about a part in a model type.
 */
public class TypePartInfo extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Creates a {@link TypePartInfo} instance.
	 */
	public static TypePartInfo create() {
		// Returns an instance with every string empty and every flag false.
		return new TypePartInfo();
	}

	/** Identifier for the {@link TypePartInfo} type in JSON format. */
	public static final String TYPE_PART_INFO__TYPE = "TypePartInfo";

	/** Identifier for the {@link #getName() name} property. */
	public static final String NAME__PROP = "name";

	/** Identifier for the {@link #getKind() kind} property. */
	public static final String KIND__PROP = "kind";

	/** Identifier for the {@link #getDefinedIn() definedIn} property. */
	public static final String DEFINED_IN__PROP = "definedIn";

	/** Identifier for the {@link #isInherited() inherited} property. */
	public static final String INHERITED__PROP = "inherited";

	/** Identifier for the {@link #getType() type} property. */
	public static final String TYPE__PROP = "type";

	/** Identifier for the {@link #isMandatory() mandatory} property. */
	public static final String MANDATORY__PROP = "mandatory";

	/** Identifier for the {@link #isMultiple() multiple} property. */
	public static final String MULTIPLE__PROP = "multiple";

	/** Identifier for the {@link #isOrdered() ordered} property. */
	public static final String ORDERED__PROP = "ordered";

	/** Identifier for the {@link #isBag() bag} property. */
	public static final String BAG__PROP = "bag";

	/** Identifier for the {@link #isAbstract() abstract} property. */
	public static final String ABSTRACT__PROP = "abstract";

	/** Identifier for the {@link #isDerived() derived} property. */
	public static final String DERIVED__PROP = "derived";

	/** Identifier for the {@link #isOverride() override} property. */
	public static final String OVERRIDE__PROP = "override";

	/** Identifier for the {@link #getLabel() label} property. */
	public static final String LABEL__PROP = "label";

	/** Identifier for the {@link #getDescription() description} property. */
	public static final String DESCRIPTION__PROP = "description";

	/**
	 * String properties default to "" and flags default to false, so an unset part still writes a
	 * value for each property.
	 */
	private String _name = "";

	private String _kind = "";

	private String _definedIn = "";

	/**
	 * The flags are independent booleans. Nothing here checks them against each other, for example
	 * bag against ordered or multiple.
	 */
	private boolean _inherited = false;

	private String _type = "";

	private boolean _mandatory = false;

	private boolean _multiple = false;

	private boolean _ordered = false;

	private boolean _bag = false;

	private boolean _abstract = false;

	private boolean _derived = false;

	private boolean _override = false;

	private String _label = "";

	private String _description = "";

	/**
	 * Creates a {@link TypePartInfo} instance.
	 *
	 * @see #create()
	 */
	protected TypePartInfo() {
		super();
	}

	/**
	 * The name of the part.
	 *
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public TypePartInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getName()} without chain call utility.
	 * 
	 * @see #getName()
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * The kind of the part.
	 *
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * @see #getKind()
	 */
	public TypePartInfo setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getKind()} without chain call utility.
	 * 
	 * @see #getKind()
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * The type in which this part is defined.
	 *
	 */
	public final String getDefinedIn() {
		return _definedIn;
	}

	/**
	 * @see #getDefinedIn()
	 */
	public TypePartInfo setDefinedIn(String value) {
		internalSetDefinedIn(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDefinedIn()} without chain call utility.
	 * 
	 * @see #getDefinedIn()
	 */
	protected final void internalSetDefinedIn(String value) {
		_definedIn = value;
	}

	/**
	 * Whether the part is inherited.
	 *
	 */
	public final boolean isInherited() {
		return _inherited;
	}

	/**
	 * @see #isInherited()
	 */
	public TypePartInfo setInherited(boolean value) {
		internalSetInherited(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isInherited()} without chain call utility.
	 * 
	 * @see #isInherited()
	 */
	protected final void internalSetInherited(boolean value) {
		_inherited = value;
	}

	/**
	 * The type of the part.
	 *
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public TypePartInfo setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()} without chain call utility.
	 * 
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Whether the part is mandatory.
	 *
	 */
	public final boolean isMandatory() {
		return _mandatory;
	}

	/**
	 * @see #isMandatory()
	 */
	public TypePartInfo setMandatory(boolean value) {
		internalSetMandatory(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isMandatory()} without chain call utility.
	 * 
	 * @see #isMandatory()
	 */
	protected final void internalSetMandatory(boolean value) {
		_mandatory = value;
	}

	/**
	 * Whether the part is multiple.
	 *
	 */
	public final boolean isMultiple() {
		return _multiple;
	}

	/**
	 * @see #isMultiple()
	 */
	public TypePartInfo setMultiple(boolean value) {
		internalSetMultiple(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isMultiple()} without chain call utility.
	 * 
	 * @see #isMultiple()
	 */
	protected final void internalSetMultiple(boolean value) {
		_multiple = value;
	}

	/**
	 * Whether the part is ordered.
	 *
	 */
	public final boolean isOrdered() {
		return _ordered;
	}

	/**
	 * @see #isOrdered()
	 */
	public TypePartInfo setOrdered(boolean value) {
		internalSetOrdered(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isOrdered()} without chain call utility.
	 * 
	 * @see #isOrdered()
	 */
	protected final void internalSetOrdered(boolean value) {
		_ordered = value;
	}

	/**
	 * Whether the part is a bag.
	 *
	 */
	public final boolean isBag() {
		return _bag;
	}

	/**
	 * @see #isBag()
	 */
	public TypePartInfo setBag(boolean value) {
		internalSetBag(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isBag()} without chain call utility.
	 * 
	 * @see #isBag()
	 */
	protected final void internalSetBag(boolean value) {
		_bag = value;
	}

	/**
	 * Whether the part is abstract.
	 *
	 */
	public final boolean isAbstract() {
		return _abstract;
	}

	/**
	 * @see #isAbstract()
	 */
	public TypePartInfo setAbstract(boolean value) {
		internalSetAbstract(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isAbstract()} without chain call utility.
	 * 
	 * @see #isAbstract()
	 */
	protected final void internalSetAbstract(boolean value) {
		_abstract = value;
	}

	/**
	 * Whether the part is derived.
	 *
	 */
	public final boolean isDerived() {
		return _derived;
	}

	/**
	 * @see #isDerived()
	 */
	public TypePartInfo setDerived(boolean value) {
		internalSetDerived(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isDerived()} without chain call utility.
	 * 
	 * @see #isDerived()
	 */
	protected final void internalSetDerived(boolean value) {
		_derived = value;
	}

	/**
	 * Whether the part is an override.
	 *
	 */
	public final boolean isOverride() {
		return _override;
	}

	/**
	 * @see #isOverride()
	 */
	public TypePartInfo setOverride(boolean value) {
		internalSetOverride(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isOverride()} without chain call utility.
	 * 
	 * @see #isOverride()
	 */
	protected final void internalSetOverride(boolean value) {
		_override = value;
	}

	/**
	 * The translated human-readable name of the part.
	 *
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public TypePartInfo setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLabel()} without chain call utility.
	 * 
	 * @see #getLabel()
	 */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/**
	 * The human-readable description of the part.
	 *
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * @see #getDescription()
	 */
	public TypePartInfo setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDescription()} without chain call utility.
	 * 
	 * @see #getDescription()
	 */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	@Override
	public String jsonType() {
		return TYPE_PART_INFO__TYPE;
	}

	/**
	 * The fields of this class.
	 */
	static final List<String> PROPERTIES;
	static {
		// The order of this list matches the order of the writes in writeFields. Keep both in step
		// when properties change.
		List<String> local = Arrays.asList(NAME__PROP, KIND__PROP, DEFINED_IN__PROP, INHERITED__PROP, TYPE__PROP,
				MANDATORY__PROP, MULTIPLE__PROP, ORDERED__PROP, BAG__PROP, ABSTRACT__PROP, DERIVED__PROP,
				OVERRIDE__PROP, LABEL__PROP, DESCRIPTION__PROP);
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		// No property of this type is transient.
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Fields of this instance.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Transient fields of this instance.
	 */
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/**
	 * Generic readonly field access.
	 */
	@Override
	public Object get(String field) {
		// An unknown field name returns null instead of failing.
		switch (field) {
		case NAME__PROP: return getName();
		case KIND__PROP: return getKind();
		case DEFINED_IN__PROP: return getDefinedIn();
		case INHERITED__PROP: return isInherited();
		case TYPE__PROP: return getType();
		case MANDATORY__PROP: return isMandatory();
		case MULTIPLE__PROP: return isMultiple();
		case ORDERED__PROP: return isOrdered();
		case BAG__PROP: return isBag();
		case ABSTRACT__PROP: return isAbstract();
		case DERIVED__PROP: return isDerived();
		case OVERRIDE__PROP: return isOverride();
		case LABEL__PROP: return getLabel();
		case DESCRIPTION__PROP: return getDescription();
		}
		return null;
	}

	/**
	 * Generic field update.
	 */
	@Override
	public void set(String field, Object value) {
		// An unknown field name is ignored. A wrong runtime type fails with ClassCastException. A
		// null flag value fails with NullPointerException when it is unboxed.
		switch (field) {
		case NAME__PROP: internalSetName((String) value); break;
		case KIND__PROP: internalSetKind((String) value); break;
		case DEFINED_IN__PROP: internalSetDefinedIn((String) value); break;
		case INHERITED__PROP: internalSetInherited((Boolean) value); break;
		case TYPE__PROP: internalSetType((String) value); break;
		case MANDATORY__PROP: internalSetMandatory((Boolean) value); break;
		case MULTIPLE__PROP: internalSetMultiple((Boolean) value); break;
		case ORDERED__PROP: internalSetOrdered((Boolean) value); break;
		case BAG__PROP: internalSetBag((Boolean) value); break;
		case ABSTRACT__PROP: internalSetAbstract((Boolean) value); break;
		case DERIVED__PROP: internalSetDerived((Boolean) value); break;
		case OVERRIDE__PROP: internalSetOverride((Boolean) value); break;
		case LABEL__PROP: internalSetLabel((String) value); break;
		case DESCRIPTION__PROP: internalSetDescription((String) value); break;
		}
	}

	/**
	 * The transient fields of this class.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TypePartInfo readTypePartInfo(JsonReader in) throws IOException {
		// Properties absent from the JSON keep their defaults on this new instance.
		TypePartInfo result = new TypePartInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields come first. After that every property is always written, including
		// those that still hold their defaults.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(DEFINED_IN__PROP);
		out.value(getDefinedIn());
		out.name(INHERITED__PROP);
		out.value(isInherited());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(MANDATORY__PROP);
		out.value(isMandatory());
		out.name(MULTIPLE__PROP);
		out.value(isMultiple());
		out.name(ORDERED__PROP);
		out.value(isOrdered());
		out.name(BAG__PROP);
		out.value(isBag());
		out.name(ABSTRACT__PROP);
		out.value(isAbstract());
		out.name(DERIVED__PROP);
		out.value(isDerived());
		out.name(OVERRIDE__PROP);
		out.value(isOverride());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
		// String properties are read through JsonUtil.nextStringOptional and stored through the
		// public setters without a null check.
		case NAME__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setName(value);
			break;
		}
		case KIND__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setKind(value);
			break;
		}
		case DEFINED_IN__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setDefinedIn(value);
			break;
		}
		case INHERITED__PROP: {
			// Flag properties must be JSON booleans at this position.
			boolean value = in.nextBoolean();
			setInherited(value);
			break;
		}
		case TYPE__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setType(value);
			break;
		}
		case MANDATORY__PROP: {
			boolean value = in.nextBoolean();
			setMandatory(value);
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
		case BAG__PROP: {
			boolean value = in.nextBoolean();
			setBag(value);
			break;
		}
		case ABSTRACT__PROP: {
			boolean value = in.nextBoolean();
			setAbstract(value);
			break;
		}
		case DERIVED__PROP: {
			boolean value = in.nextBoolean();
			setDerived(value);
			break;
		}
		case OVERRIDE__PROP: {
			boolean value = in.nextBoolean();
			setOverride(value);
			break;
		}
		case LABEL__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setLabel(value);
			break;
		}
		case DESCRIPTION__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setDescription(value);
			break;
		}
		// Names not listed above are handed to the superclass reader.
		default:
			super.readField(in, field);
		}
	}

}
