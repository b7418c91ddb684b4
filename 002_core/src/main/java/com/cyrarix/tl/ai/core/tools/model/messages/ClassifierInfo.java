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
 * Describes a classifier.
 */
public class ClassifierInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link ClassifierInfo}. */
	public static final String CLASSIFIER_INFO__TYPE = "ClassifierInfo";

	/** Property name of {@link #getName()}. */
	public static final String NAME__PROP = "name";

	/** Property name of {@link #isDefault()}. */
	public static final String DEFAULT__PROP = "default";

	/** Property name of {@link #getIndex()}. */
	public static final String INDEX__PROP = "index";

	/** Property name of {@link #getCustomI18NKey()}. */
	public static final String CUSTOM_I_18_NKEY__PROP = "customI18NKey";

	/** Property name of {@link #getLabel()}. */
	public static final String LABEL__PROP = "label";

	/** Property name of {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";

	/**
	 * Creates a {@link ClassifierInfo} instance.
	 */
	public static ClassifierInfo create() {
		return new ClassifierInfo();
	}

	private String _name = "";

	/**
	 * A primitive field, so a missing default property reads as false rather than unknown.
	 */
	private boolean _default = false;

	/**
	 * Zero until set; no range or uniqueness among classifiers is checked here.
	 */
	private int _index = 0;

	/**
	 * Stays "" unless set, since the empty string is the default and no check enforces a key
	 * format.
	 */
	private String _customI18NKey = "";

	private String _label = "";

	private String _description = "";

	/**
	 * Constructor for {@link ClassifierInfo}.
	 */
	protected ClassifierInfo() {
		super();
	}

	/**
	 * Name of this classifier.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * Name of this classifier.
	 */
	public ClassifierInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Implementation of {@link #setName(String)}.
	 */
	protected final void internalSetName(String value) {
		this._name = value;
	}

	/**
	 * Whether this classifier is the default classifier.
	 */
	public final boolean isDefault() {
		return _default;
	}

	/**
	 * Whether this classifier is the default classifier.
	 */
	public ClassifierInfo setDefault(boolean value) {
		internalSetDefault(value);
		return this;
	}

	/**
	 * Implementation of {@link #setDefault(boolean)}.
	 */
	protected final void internalSetDefault(boolean value) {
		this._default = value;
	}

	/**
	 * Position of the classifier.
	 */
	public final int getIndex() {
		return _index;
	}

	/**
	 * Position of the classifier.
	 */
	public ClassifierInfo setIndex(int value) {
		internalSetIndex(value);
		return this;
	}

	/**
	 * Implementation of {@link #setIndex(int)}.
	 */
	protected final void internalSetIndex(int value) {
		this._index = value;
	}

	/**
	 * Custom I18N key of this classifier.
	 */
	public final String getCustomI18NKey() {
		return _customI18NKey;
	}

	/**
	 * Custom I18N key of this classifier.
	 */
	public ClassifierInfo setCustomI18NKey(String value) {
		internalSetCustomI18NKey(value);
		return this;
	}

	/**
	 * Implementation of {@link #setCustomI18NKey(String)}.
	 */
	protected final void internalSetCustomI18NKey(String value) {
		this._customI18NKey = value;
	}

	/**
	 * Label to use for this classifier.
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * Label to use for this classifier.
	 */
	public ClassifierInfo setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLabel(String)}.
	 */
	protected final void internalSetLabel(String value) {
		this._label = value;
	}

	/**
	 * A classifier description.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * A classifier description.
	 */
	public ClassifierInfo setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/**
	 * Implementation of {@link #setDescription(String)}.
	 */
	protected final void internalSetDescription(String value) {
		this._description = value;
	}

	@Override
	public String jsonType() {
		return CLASSIFIER_INFO__TYPE;
	}

	/**
	 * All properties of this instance.
	 */
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Transient properties, that are not persisted of this instance.
	 */
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		NAME__PROP,
		DEFAULT__PROP,
		INDEX__PROP,
		CUSTOM_I_18_NKEY__PROP,
		LABEL__PROP,
		DESCRIPTION__PROP));

	/**
	 * Empty set: all six properties are persisted.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		new String[0])));

	@Override
	public Object get(String field) {
		switch (field) {
			case NAME__PROP: return getName();
			// The boolean is autoboxed; callers of get receive a Boolean, never a primitive.
			case DEFAULT__PROP: return isDefault();
			case INDEX__PROP: return getIndex();
			case CUSTOM_I_18_NKEY__PROP: return getCustomI18NKey();
			case LABEL__PROP: return getLabel();
			case DESCRIPTION__PROP: return getDescription();
			// Unrecognised field names return null instead of throwing.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case NAME__PROP: internalSetName((String) value); break;
			// A null value throws NullPointerException on unboxing, since the field cannot hold
			// null.
			case DEFAULT__PROP: internalSetDefault((Boolean) value); break;
			// Needs exactly an Integer: a Long or any other Number fails the cast.
			case INDEX__PROP: internalSetIndex((Integer) value); break;
			case CUSTOM_I_18_NKEY__PROP: internalSetCustomI18NKey((String) value); break;
			case LABEL__PROP: internalSetLabel((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ClassifierInfo readClassifierInfo(JsonReader in) throws IOException {
		ClassifierInfo result = new ClassifierInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are emitted first, then the six properties in the PROPERTIES order.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DEFAULT__PROP);
		// Always written, even when false, so readers see the default explicitly.
		out.value(isDefault());
		out.name(INDEX__PROP);
		out.value(getIndex());
		out.name(CUSTOM_I_18_NKEY__PROP);
		out.value(getCustomI18NKey());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case NAME__PROP: {
				// Optional read: a JSON null stores null in place of the "" default.
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case DEFAULT__PROP: {
				// Requires a JSON boolean; a null or string value makes the reader throw.
				setDefault(in.nextBoolean());
				break;
			}
			case INDEX__PROP: {
				// Requires a JSON number that fits in an int, with no null allowed.
				setIndex(in.nextInt());
				break;
			}
			case CUSTOM_I_18_NKEY__PROP: {
				setCustomI18NKey(JsonUtil.nextStringOptional(in));
				break;
			}
			case LABEL__PROP: {
				setLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			// Anything else falls back to the superclass handling.
			default: super.readField(in, field);
		}
	}

}
