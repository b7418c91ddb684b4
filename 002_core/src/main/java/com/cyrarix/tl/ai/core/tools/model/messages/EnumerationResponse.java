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
 * Response containing detailed enumeration information.
 */
public class EnumerationResponse extends AbstractDataObject implements ReflectiveDataObject{

	/**
	 * The message type name.
	 */
	public static final String ENUMERATION_RESPONSE__TYPE = "EnumerationResponse";

	/** @see #getEnumeration() */
	public static final String ENUMERATION__PROP = "enumeration";

	/** @see #getModule() */
	public static final String MODULE__PROP = "module";

	/** @see #getName() */
	public static final String NAME__PROP = "name";

	/** @see #getClassifierCount() */
	public static final String CLASSIFIER_COUNT__PROP = "classifierCount";

	/** @see #isUnordered() */
	public static final String UNORDERED__PROP = "unordered";

	/** @see #getLabel() */
	public static final String LABEL__PROP = "label";

	/** @see #getDescription() */
	public static final String DESCRIPTION__PROP = "description";

	/** @see #getClassifiers() */
	public static final String CLASSIFIERS__PROP = "classifiers";

	/**
	 * Creates a {@link EnumerationResponse} instance.
	 */
	public static EnumerationResponse create() {
		return new EnumerationResponse();
	}

	/**
	 * Creates a configuration initialized with default values.
	 */
	protected EnumerationResponse() {
		// Use factory method EnumerationResponse.create() to create instances of this type.
	}

	private String _enumeration = "";

	private String _module = "";

	private String _name = "";

	/**
	 * Kept separately from the classifiers list and never derived from it; the two can disagree.
	 */
	private int _classifierCount = 0;

	private boolean _unordered = false;

	private String _label = "";

	private String _description = "";

	/**
	 * Final and never replaced: setters copy into this list, so a list handed to the getter
	 * earlier keeps seeing later changes.
	 */
	private final List<ClassifierInfo> _classifiers = new ArrayList<>();

	/**
	 * The enumeration name.
	 */
	public final String getEnumeration() {
		return _enumeration;
	}

	/**
	 * @see #getEnumeration()
	 */
	public EnumerationResponse setEnumeration(String value) {
		internalSetEnumeration(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getEnumeration()} without chain call utility.
	 * 
	 * @see #getEnumeration()
	 */
	protected final void internalSetEnumeration(String value) {
		_enumeration = value;
	}

	/**
	 * Module containing the enumeration.
	 */
	public final String getModule() {
		return _module;
	}

	/**
	 * @see #getModule()
	 */
	public EnumerationResponse setModule(String value) {
		internalSetModule(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getModule()} without chain call utility.
	 * 
	 * @see #getModule()
	 */
	protected final void internalSetModule(String value) {
		_module = value;
	}

	/**
	 * Name of the enumeration.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public EnumerationResponse setName(String value) {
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
	 * Number of classifiers.
	 */
	public final int getClassifierCount() {
		return _classifierCount;
	}

	/**
	 * @see #getClassifierCount()
	 */
	public EnumerationResponse setClassifierCount(int value) {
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
	 * Whether the enumeration is unordered.
	 */
	public final boolean isUnordered() {
		return _unordered;
	}

	/**
	 * @see #isUnordered()
	 */
	public EnumerationResponse setUnordered(boolean value) {
		internalSetUnordered(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isUnordered()} without chain call utility.
	 * 
	 * @see #isUnordered()
	 */
	protected final void internalSetUnordered(boolean value) {
		_unordered = value;
	}

	/**
	 * Label for the enumeration.
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public EnumerationResponse setLabel(String value) {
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
	 * Description of the enumeration.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * @see #getDescription()
	 */
	public EnumerationResponse setDescription(String value) {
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

	/**
	 * All classifiers in the enumeration.
	 */
	public final List<ClassifierInfo> getClassifiers() {
		return _classifiers;
	}

	/**
	 * @see #getClassifiers()
	 */
	public EnumerationResponse setClassifiers(List<? extends ClassifierInfo> value) {
		internalSetClassifiers(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getClassifiers()} without chain call utility.
	 * 
	 * @see #getClassifiers()
	 */
	protected final void internalSetClassifiers(List<? extends ClassifierInfo> value) {
		// Checked before clear, so a rejected null leaves the existing classifiers untouched.
		if (value == null) {
			throw new IllegalArgumentException("Property 'classifiers' cannot be null.");
		}
		_classifiers.clear();
		_classifiers.addAll(value);
	}

	/**
	 * @see #getClassifiers()
	 */
	public EnumerationResponse addClassifier(ClassifierInfo value) {
		internalAddClassifier(value);
		return this;
	}

	/**
	 * Implementation of {@link #addClassifier(ClassifierInfo)} without chain call utility.
	 */
	protected final void internalAddClassifier(ClassifierInfo value) {
		_classifiers.add(value);
	}

	/**
	 * Removes the given value from {@link #getClassifiers()}.
	 */
	public final void removeClassifier(ClassifierInfo value) {
		// Removes only the first equal entry.
		_classifiers.remove(value);
	}

	@Override
	public String jsonType() {
		return ENUMERATION_RESPONSE__TYPE;
	}

	/**
	 * Order matches the order writeFields emits the properties.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		"enumeration",
		"module",
		"name",
		"classifierCount",
		"unordered",
		"label",
		"description",
		"classifiers"));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// No property is transient, so every property is written.
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case "enumeration": return getEnumeration();
			case "module": return getModule();
			case "name": return getName();
			case "classifierCount": return getClassifierCount();
			case "unordered": return isUnordered();
			case "label": return getLabel();
			case "description": return getDescription();
			case "classifiers": return getClassifiers();
		}
		// Unknown property names yield null instead of failing.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch(field) {
			case "enumeration": internalSetEnumeration((String) value); break;
			case "module": internalSetModule((String) value); break;
			case "name": internalSetName((String) value); break;
			// A null value throws NullPointerException on unboxing, and a Long or other Number
			// fails the Integer cast.
			case "classifierCount": internalSetClassifierCount((Integer) value); break;
			case "unordered": internalSetUnordered((Boolean) value); break;
			case "label": internalSetLabel((String) value); break;
			case "description": internalSetDescription((String) value); break;
			// Goes through Conversions to turn a generic collection into a list of ClassifierInfo;
			// a null ends in IllegalArgumentException.
			case "classifiers": internalSetClassifiers(Conversions.asList(ClassifierInfo.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static EnumerationResponse readEnumerationResponse(JsonReader in) throws IOException {
		EnumerationResponse result = new EnumerationResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields first.
		super.writeFields(out);
		// Write field 'enumeration'.
		out.name("enumeration");
		out.value(getEnumeration());
		// Write field 'module'.
		out.name("module");
		out.value(getModule());
		// Write field 'name'.
		out.name("name");
		out.value(getName());
		// Write field 'classifierCount'.
		out.name("classifierCount");
		// Always written, even at 0.
		out.value(getClassifierCount());
		// Write field 'unordered'.
		out.name("unordered");
		out.value(isUnordered());
		// Write field 'label'.
		out.name("label");
		out.value(getLabel());
		// Write field 'description'.
		out.name("description");
		out.value(getDescription());
		// Write field 'classifiers'.
		out.name("classifiers");
		out.beginArray();
		for (ClassifierInfo x : getClassifiers()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "enumeration": {
				setEnumeration(JsonUtil.nextStringOptional(in));
				break;
			}
			case "module": {
				setModule(JsonUtil.nextStringOptional(in));
				break;
			}
			case "name": {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "classifierCount": {
				// Requires a JSON number that fits in an int; anything else makes the reader fail.
				setClassifierCount(in.nextInt());
				break;
			}
			case "unordered": {
				setUnordered(in.nextBoolean());
				break;
			}
			case "label": {
				setLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case "description": {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			case "classifiers": {
				// Collected into a fresh list and set in one go, so a read that fails mid-array
				// leaves the previous classifiers in place.
				List<ClassifierInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(ClassifierInfo.readClassifierInfo(in));
				}
				in.endArray();
				setClassifiers(newValue);
				break;
			}
			// Unknown names are left to the superclass.
			default: super.readField(in, field);
		}
	}

}
