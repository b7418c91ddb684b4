package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Parameter metadata for tool authoring.
 */
public class ScriptToolParamInfo extends AbstractDataObject implements ReflectiveDataObject {
	
	/** Type name for {@link ScriptToolParamInfo}. */
	public static final String SCRIPT_TOOL_PARAM_INFO__TYPE = "ScriptToolParamInfo";
	
	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";
	
	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";
	
	/** Property name for {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";
	
	/** Property name for {@link #isMandatory()}. */
	public static final String MANDATORY__PROP = "mandatory";
	
	/** Property name for {@link #isMultiple()}. */
	public static final String MULTIPLE__PROP = "multiple";
	
	/** Property name for {@link #getDefaultValue()}. */
	public static final String DEFAULT_VALUE__PROP = "defaultValue";
	
	/** Creates a {@link ScriptToolParamInfo} instance. */
	public static ScriptToolParamInfo create() {
		return new ScriptToolParamInfo();
	}
	
	/**
	 * Fields start as empty strings and false, so an instance created with create() and never set
	 * writes "" and false, never null.
	 */
	private String _name = "";
	private String _type = "";
	private String _description = "";
	private boolean _mandatory = false;
	private boolean _multiple = false;
	private String _defaultValue = "";
	
	/** Constructor for {@link ScriptToolParamInfo}. */
	protected ScriptToolParamInfo() {
		super();
	}
	
	/** Parameter name. */
	public final String getName() {
		return _name;
	}
	
	/**
	 * Setter for {@link #getName()}.
	 *
	 * @see #getName()
	 */
	public ScriptToolParamInfo setName(String value) {
		internalSetName(value);
		return this;
	}
	
	/** Implementation of {@link #setName(String)}. */
	protected final void internalSetName(String value) {
		_name = value;
	}
	
	/** Parameter type. */
	public final String getType() {
		return _type;
	}
	
	/**
	 * Setter for {@link #getType()}.
	 *
	 * @see #getType()
	 */
	public ScriptToolParamInfo setType(String value) {
		internalSetType(value);
		return this;
	}
	
	/** Implementation of {@link #setType(String)}. */
	protected final void internalSetType(String value) {
		_type = value;
	}
	
	/** Parameter description. */
	public final String getDescription() {
		return _description;
	}
	
	/**
	 * Setter for {@link #getDescription()}.
	 *
	 * @see #getDescription()
	 */
	public ScriptToolParamInfo setDescription(String value) {
		internalSetDescription(value);
		return this;
	}
	
	/** Implementation of {@link #setDescription(String)}. */
	protected final void internalSetDescription(String value) {
		_description = value;
	}
	
	/** Whether the parameter is mandatory. */
	public final boolean isMandatory() {
		return _mandatory;
	}
	
	/**
	 * Setter for {@link #isMandatory()}.
	 *
	 * @see #isMandatory()
	 */
	public ScriptToolParamInfo setMandatory(boolean value) {
		internalSetMandatory(value);
		return this;
	}
	
	/** Implementation of {@link #setMandatory(boolean)}. */
	protected final void internalSetMandatory(boolean value) {
		_mandatory = value;
	}
	
	/** Whether the parameter accepts multiple values (list). */
	public final boolean isMultiple() {
		return _multiple;
	}
	
	/**
	 * Setter for {@link #isMultiple()}.
	 *
	 * @see #isMultiple()
	 */
	public ScriptToolParamInfo setMultiple(boolean value) {
		internalSetMultiple(value);
		return this;
	}
	
	/** Implementation of {@link #setMultiple(boolean)}. */
	protected final void internalSetMultiple(boolean value) {
		_multiple = value;
	}
	
	/** Default value, empty if none. */
	public final String getDefaultValue() {
		return _defaultValue;
	}
	
	/**
	 * Setter for {@link #getDefaultValue()}.
	 *
	 * @see #getDefaultValue()
	 */
	public ScriptToolParamInfo setDefaultValue(String value) {
		internalSetDefaultValue(value);
		return this;
	}
	
	/** Implementation of {@link #setDefaultValue(String)}. */
	protected final void internalSetDefaultValue(String value) {
		_defaultValue = value;
	}
	
	@Override
	public String jsonType() {
		return SCRIPT_TOOL_PARAM_INFO__TYPE;
	}
	
	/**
	 * Order of this list is the order used for reflective access; writeFields writes the same six
	 * properties in the same order.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(NAME__PROP, TYPE__PROP,
		DESCRIPTION__PROP, MANDATORY__PROP, MULTIPLE__PROP, DEFAULT_VALUE__PROP));
	
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	
	/**
	 * No property is transient, so every property listed in PROPERTIES takes part in
	 * serialization.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}
	
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	
	@Override
	public Object get(String property) {
		// An unknown property name falls through to return null rather than throwing.
		switch (property) {
			case NAME__PROP: return getName();
			case TYPE__PROP: return getType();
			case DESCRIPTION__PROP: return getDescription();
			// Boolean properties are returned boxed through the Object result.
			case MANDATORY__PROP: return isMandatory();
			case MULTIPLE__PROP: return isMultiple();
			case DEFAULT_VALUE__PROP: return getDefaultValue();
		}
		return null;
	}
	
	@Override
	public void set(String property, Object value) {
		// An unknown property name is ignored silently.
		switch (property) {
			case NAME__PROP: internalSetName((java.lang.String) value); break;
			case TYPE__PROP: internalSetType((java.lang.String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((java.lang.String) value); break;
			// The value is cast to Boolean and unboxed, so a null or non-Boolean value throws
			// instead of being stored.
			case MANDATORY__PROP: internalSetMandatory((java.lang.Boolean) value); break;
			case MULTIPLE__PROP: internalSetMultiple((java.lang.Boolean) value); break;
			case DEFAULT_VALUE__PROP: internalSetDefaultValue((java.lang.String) value); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static ScriptToolParamInfo readScriptToolParamInfo(JsonReader in) throws IOException {
		// Fields not present in the JSON keep their constructor defaults, such as "" and false.
		ScriptToolParamInfo result = new ScriptToolParamInfo();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are written first, ahead of this class's own properties.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(MANDATORY__PROP);
		out.value(isMandatory());
		out.name(MULTIPLE__PROP);
		out.value(isMultiple());
		out.name(DEFAULT_VALUE__PROP);
		out.value(getDefaultValue());
	}
	
	@Override
	protected void readField(JsonReader in, String property) throws IOException {
		switch (property) {
			case NAME__PROP: {
				String value;
				// nextStringOptional may yield null for a JSON null, and setName stores it as is,
				// replacing the "" default.
				value = JsonUtil.nextStringOptional(in);
				setName(value);
				break;
			}
			case TYPE__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setType(value);
				break;
			}
			case DESCRIPTION__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setDescription(value);
				break;
			}
			case MANDATORY__PROP: {
				boolean value;
				// nextBoolean requires a JSON boolean here; a string such as "true" fails the
				// read.
				value = in.nextBoolean();
				setMandatory(value);
				break;
			}
			case MULTIPLE__PROP: {
				boolean value;
				value = in.nextBoolean();
				setMultiple(value);
				break;
			}
			case DEFAULT_VALUE__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setDefaultValue(value);
				break;
			}
			// Properties this class does not know are passed on to the superclass handler.
			default: super.readField(in, property);
		}
	}
	
}
