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
 * Summary information about a type in the domain model.
 */
public class TypeInfo extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Creates a {@link TypeInfo} instance.
	 */
	public static TypeInfo create() {
		// Returns a fresh instance with every string empty, both counts 0, both flags false and
		// both lists empty, the same state the protected constructor leaves.
		return new TypeInfo();
	}

	/** Identifier for the {@link TypeInfo} type in JSON format. */
	public static final String TYPE_INFO__TYPE = "TypeInfo";

	/** Identifier for the {@link #getName() name} property. */
	public static final String NAME__PROP = "name";

	/** Identifier for the {@link #getQualifiedName() qualifiedName} property. */
	public static final String QUALIFIED_NAME__PROP = "qualifiedName";

	/** Identifier for the {@link #getMetaType() metaType} property. */
	public static final String META_TYPE__PROP = "metaType";

	/** Identifier for the {@link #getClassifierCount() classifierCount} property. */
	public static final String CLASSIFIER_COUNT__PROP = "classifierCount";

	/** Identifier for the {@link #getPartCount() partCount} property. */
	public static final String PART_COUNT__PROP = "partCount";

	/** Identifier for the {@link #getGeneralizations() generalizations} property. */
	public static final String GENERALIZATIONS__PROP = "generalizations";

	/** Identifier for the {@link #getSpecializations() specializations} property. */
	public static final String SPECIALIZATIONS__PROP = "specializations";

	/** Identifier for the {@link #isAbstract() abstract} property. */
	public static final String ABSTRACT__PROP = "abstract";

	/** Identifier for the {@link #isFinal() final} property. */
	public static final String FINAL__PROP = "final";

	/** Identifier for the {@link #getLabel() label} property. */
	public static final String LABEL__PROP = "label";

	/** Identifier for the {@link #getDescription() description} property. */
	public static final String DESCRIPTION__PROP = "description";

	/**
	 * Every string property starts as the empty string rather than null, so an instance that is
	 * never set still writes "" for each of them.
	 */
	private String _name = "";

	private String _qualifiedName = "";

	private String _metaType = "";

	/**
	 * Counts start at 0 and are never range-checked, so a negative value set by a caller is stored
	 * and written out unchanged.
	 */
	private int _classifierCount = 0;

	private int _partCount = 0;

	/**
	 * The list instance is final and lives as long as the object. Setters replace its contents in
	 * place instead of swapping in a new list.
	 */
	private final List<String> _generalizations = new ArrayList<>();

	private final List<String> _specializations = new ArrayList<>();

	private boolean _abstract = false;

	private boolean _final = false;

	private String _label = "";

	private String _description = "";

	/**
	 * Creates a {@link TypeInfo} instance.
	 *
	 * @see #create()
	 */
	protected TypeInfo() {
		super();
	}

	/**
	 * The unqualified name of the type.
	 *
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public TypeInfo setName(String value) {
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
	 * The fully qualified name of the type.
	 *
	 */
	public final String getQualifiedName() {
		return _qualifiedName;
	}

	/**
	 * @see #getQualifiedName()
	 */
	public TypeInfo setQualifiedName(String value) {
		internalSetQualifiedName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getQualifiedName()} without chain call utility.
	 * 
	 * @see #getQualifiedName()
	 */
	protected final void internalSetQualifiedName(String value) {
		_qualifiedName = value;
	}

	/**
	 * The meta type of the type. This indicates which kind of type this is. 
	 */
	public final String getMetaType() {
		return _metaType;
	}

	/**
	 * @see #getMetaType()
	 */
	public TypeInfo setMetaType(String value) {
		internalSetMetaType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMetaType()} without chain call utility.
	 * 
	 * @see #getMetaType()
	 */
	protected final void internalSetMetaType(String value) {
		_metaType = value;
	}

	/**
	 * The number of classifiers of the type.
	 */
	public final int getClassifierCount() {
		return _classifierCount;
	}

	/**
	 * @see #getClassifierCount()
	 */
	public TypeInfo setClassifierCount(int value) {
		internalSetClassifierCount(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getClassifierCount()} without chain call utility.
	 * 
	 * @see #getClassifierCount()
	 */
	protected final void internalSetClassifierCount(int value) {
		_classifierCount = value;
	}

	/**
	 * The number of parts of the type.
	 */
	public final int getPartCount() {
		return _partCount;
	}

	/**
	 * @see #getPartCount()
	 */
	public TypeInfo setPartCount(int value) {
		internalSetPartCount(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getPartCount()} without chain call utility.
	 * 
	 * @see #getPartCount()
	 */
	protected final void internalSetPartCount(int value) {
		_partCount = value;
	}

	/**
	 * The currently known direct super types.
	 */
	public final List<String> getGeneralizations() {
		// Returns the live backing list, not a copy. Changes made through it are visible to get()
		// and are written by writeFields.
		return _generalizations;
	}

	/**
	 * @see #getGeneralizations()
	 */
	public TypeInfo setGeneralizations(List<? extends String> value) {
		internalSetGeneralizations(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getGeneralizations()} without chain call utility.
	 * 
	 * @see #getGeneralizations()
	 */
	protected final void internalSetGeneralizations(List<? extends String> value) {
		// The list is cleared before copying. Passing the list returned by getGeneralizations()
		// therefore empties it, and nothing is added back.
		_generalizations.clear();
		// Copies the elements, so later changes to the caller's list do not affect this object.
		// Duplicates and order are kept as given.
		_generalizations.addAll(value);
	}

	/**
	 * @see #getGeneralizations()
	 * @see #internalAddGeneralization(String)
	 */
	public TypeInfo addGeneralization(String value) {
		internalAddGeneralization(value);
		return this;
	}

	/**
	 * Implementation of {@link #addGeneralization(String)} without chain call utility.
	 * 
	 * @see #addGeneralization(String)
	 */
	protected final void internalAddGeneralization(String value) {
		_generalizations.add(value);
	}

	/**
	 * @see #getGeneralizations()
	 */
	public final void removeGeneralization(String value) {
		// List.remove(Object) drops only the first equal entry. A name added twice is still
		// present once after a single call.
		_generalizations.remove(value);
	}

	/**
	 * The currently known direct sub types.
	 */
	public final List<String> getSpecializations() {
		return _specializations;
	}

	/**
	 * @see #getSpecializations()
	 */
	public TypeInfo setSpecializations(List<? extends String> value) {
		internalSetSpecializations(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSpecializations()} without chain call utility.
	 * 
	 * @see #getSpecializations()
	 */
	protected final void internalSetSpecializations(List<? extends String> value) {
		// As with generalizations, the clear comes first, so passing this object's own
		// specializations list leaves it empty.
		_specializations.clear();
		_specializations.addAll(value);
	}

	/**
	 * @see #getSpecializations()
	 * @see #internalAddSpecialization(String)
	 */
	public TypeInfo addSpecialization(String value) {
		internalAddSpecialization(value);
		return this;
	}

	/**
	 * Implementation of {@link #addSpecialization(String)} without chain call utility.
	 * 
	 * @see #addSpecialization(String)
	 */
	protected final void internalAddSpecialization(String value) {
		_specializations.add(value);
	}

	/**
	 * @see #getSpecializations()
	 */
	public final void removeSpecialization(String value) {
		// Removes only the first occurrence of an equal string; other duplicates remain.
		_specializations.remove(value);
	}

	/**
	 * Whether this type cannot be instantiated directly.
	 */
	public final boolean isAbstract() {
		return _abstract;
	}

	/**
	 * @see #isAbstract()
	 */
	public TypeInfo setAbstract(boolean value) {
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
	 * Whether this type cannot have specializations.
	 */
	public final boolean isFinal() {
		return _final;
	}

	/**
	 * @see #isFinal()
	 */
	public TypeInfo setFinal(boolean value) {
		internalSetFinal(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isFinal()} without chain call utility.
	 * 
	 * @see #isFinal()
	 */
	protected final void internalSetFinal(boolean value) {
		_final = value;
	}

	/**
	 * The translated human-readable name of the type.
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public TypeInfo setLabel(String value) {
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
	 * The human-readable description of the type.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * @see #getDescription()
	 */
	public TypeInfo setDescription(String value) {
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
		return TYPE_INFO__TYPE;
	}

	/**
	 * The fields of this class.
	 */
	static final List<String> PROPERTIES;
	static {
		// This order matches the order in which writeFields emits the properties. Keep the two in
		// step when adding a property.
		List<String> local = Arrays.asList(NAME__PROP, QUALIFIED_NAME__PROP, META_TYPE__PROP, CLASSIFIER_COUNT__PROP,
				PART_COUNT__PROP, GENERALIZATIONS__PROP, SPECIALIZATIONS__PROP, ABSTRACT__PROP, FINAL__PROP,
				LABEL__PROP, DESCRIPTION__PROP);
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		// No property of this type is transient, so the set stays empty.
		tmp.addAll(Arrays.asList());
		// TRANSIENT_PROPERTIES is declared further down but assigned here. It is a blank final,
		// and this static block is its only assignment.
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
		// A name outside the listed properties falls through the switch, and the method returns
		// null instead of failing.
		switch (field) {
		case NAME__PROP: return getName();
		case QUALIFIED_NAME__PROP: return getQualifiedName();
		case META_TYPE__PROP: return getMetaType();
		case CLASSIFIER_COUNT__PROP: return getClassifierCount();
		case PART_COUNT__PROP: return getPartCount();
		case GENERALIZATIONS__PROP: return getGeneralizations();
		case SPECIALIZATIONS__PROP: return getSpecializations();
		case ABSTRACT__PROP: return isAbstract();
		case FINAL__PROP: return isFinal();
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
		// An unknown field name is ignored silently. A value of the wrong runtime type fails with
		// ClassCastException at the cast.
		switch (field) {
		case NAME__PROP: internalSetName((String) value); break;
		case QUALIFIED_NAME__PROP: internalSetQualifiedName((String) value); break;
		case META_TYPE__PROP: internalSetMetaType((String) value); break;
		// A null value for a count or flag fails with a NullPointerException when the wrapper is
		// unboxed to int or boolean.
		case CLASSIFIER_COUNT__PROP: internalSetClassifierCount((Integer) value); break;
		case PART_COUNT__PROP: internalSetPartCount((Integer) value); break;
		case GENERALIZATIONS__PROP: internalSetGeneralizations(Conversions.asList(String.class, value)); break;
		case SPECIALIZATIONS__PROP: internalSetSpecializations(Conversions.asList(String.class, value)); break;
		case ABSTRACT__PROP: internalSetAbstract((Boolean) value); break;
		case FINAL__PROP: internalSetFinal((Boolean) value); break;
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
	public static TypeInfo readTypeInfo(JsonReader in) throws IOException {
		// Starts from the defaults, so any property missing from the JSON keeps its empty, zero or
		// false value.
		TypeInfo result = new TypeInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields come first, then every property of this type in a fixed order.
		// Properties at their defaults are written too, not skipped.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(QUALIFIED_NAME__PROP);
		out.value(getQualifiedName());
		out.name(META_TYPE__PROP);
		out.value(getMetaType());
		out.name(CLASSIFIER_COUNT__PROP);
		out.value(getClassifierCount());
		out.name(PART_COUNT__PROP);
		out.value(getPartCount());
		out.name(GENERALIZATIONS__PROP);
		out.beginArray();
		// Each list entry is written as a plain string value inside a JSON array. An empty list
		// still produces an empty array.
		for (String x : getGeneralizations()) {
			out.value(x);
		}
		out.endArray();
		out.name(SPECIALIZATIONS__PROP);
		out.beginArray();
		for (String x : getSpecializations()) {
			out.value(x);
		}
		out.endArray();
		out.name(ABSTRACT__PROP);
		out.value(isAbstract());
		out.name(FINAL__PROP);
		out.value(isFinal());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
		case NAME__PROP: {
			// The value read here goes through the public setter, so it replaces the empty
			// default. There is no null check at this point.
			String value = JsonUtil.nextStringOptional(in);
			setName(value);
			break;
		}
		case QUALIFIED_NAME__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setQualifiedName(value);
			break;
		}
		case META_TYPE__PROP: {
			String value = JsonUtil.nextStringOptional(in);
			setMetaType(value);
			break;
		}
		case CLASSIFIER_COUNT__PROP: {
			// Expects a JSON integer for this property.
			int value = in.nextInt();
			setClassifierCount(value);
			break;
		}
		case PART_COUNT__PROP: {
			int value = in.nextInt();
			setPartCount(value);
			break;
		}
		case GENERALIZATIONS__PROP: {
			List<String> newValue = new ArrayList<>();
			// Builds the whole array into a new list first and only then passes it to the setter.
			// Entries from an earlier read are replaced, not appended to.
			in.beginArray();
			while (in.hasNext()) {
				String x;
				x = JsonUtil.nextStringOptional(in);
				newValue.add(x);
			}
			in.endArray();
			setGeneralizations(newValue);
			break;
		}
		case SPECIALIZATIONS__PROP: {
			List<String> newValue = new ArrayList<>();
			in.beginArray();
			while (in.hasNext()) {
				String x;
				x = JsonUtil.nextStringOptional(in);
				newValue.add(x);
			}
			in.endArray();
			setSpecializations(newValue);
			break;
		}
		case ABSTRACT__PROP: {
			// Expects a JSON boolean for this property.
			boolean value = in.nextBoolean();
			setAbstract(value);
			break;
		}
		case FINAL__PROP: {
			boolean value = in.nextBoolean();
			setFinal(value);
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
		// Property names not handled here go to the superclass, which decides how unknown input is
		// treated.
		default:
			super.readField(in, field);
		}
	}

}
