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
 * Information about the type of a business object.
 */
public class InstanceTypeInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** The message name for this message. */
	public static final String INSTANCE_TYPE_INFO__TYPE = "InstanceTypeInfo";

	/**
	 * JSON key for the type name; all five string properties are always written, with no presence
	 * check.
	 */
	public static final String NAME__PROP = "name";

	public static final String MODULE__PROP = "module";

	public static final String MODULE_LABEL__PROP = "moduleLabel";

	public static final String LABEL__PROP = "label";

	public static final String KIND__PROP = "kind";

	/** Creates a {@link InstanceTypeInfo} instance. */
	public static InstanceTypeInfo create() {
		return new InstanceTypeInfo();
	}

	/**
	 * All string fields start as the empty string, so an unset field serializes as "" rather than
	 * being omitted.
	 */
	private String _name = "";

	private String _module = "";

	private String _moduleLabel = "";

	private String _label = "";

	private String _kind = "";

	/** @see #properties() */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		NAME__PROP, MODULE__PROP, MODULE_LABEL__PROP, LABEL__PROP, KIND__PROP));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link InstanceTypeInfo}. */
	protected InstanceTypeInfo() {
		super();
	}

	/**
	 * Getter for property {@value #NAME__PROP}.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public InstanceTypeInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Implementation of {@link #setName(String)} without chain setter call.
	 */
	protected final void internalSetName(String value) {
		// No null check; a null stored here is later passed to the JSON writer as a null value.
		_name = value;
	}

	/**
	 * Getter for property {@value #MODULE__PROP}.
	 */
	public final String getModule() {
		return _module;
	}

	/**
	 * @see #getModule()
	 */
	public InstanceTypeInfo setModule(String value) {
		internalSetModule(value);
		return this;
	}

	/**
	 * Implementation of {@link #setModule(String)} without chain setter call.
	 */
	protected final void internalSetModule(String value) {
		_module = value;
	}

	/**
	 * Getter for property {@value #MODULE_LABEL__PROP}.
	 */
	public final String getModuleLabel() {
		return _moduleLabel;
	}

	/**
	 * @see #getModuleLabel()
	 */
	public InstanceTypeInfo setModuleLabel(String value) {
		internalSetModuleLabel(value);
		return this;
	}

	/**
	 * Implementation of {@link #setModuleLabel(String)} without chain setter call.
	 */
	protected final void internalSetModuleLabel(String value) {
		_moduleLabel = value;
	}

	/**
	 * Getter for property {@value #LABEL__PROP}.
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public InstanceTypeInfo setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLabel(String)} without chain setter call.
	 */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/**
	 * Getter for property {@value #KIND__PROP}.
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * @see #getKind()
	 */
	public InstanceTypeInfo setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * Implementation of {@link #setKind(String)} without chain setter call.
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	@Override
	public String jsonType() {
		return INSTANCE_TYPE_INFO__TYPE;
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
		// Returns null for names not listed in PROPERTIES.
		switch (field) {
			case NAME__PROP: return getName();
			case MODULE__PROP: return getModule();
			case MODULE_LABEL__PROP: return getModuleLabel();
			case LABEL__PROP: return getLabel();
			case KIND__PROP: return getKind();

			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored; non-string values fail with ClassCastException.
		switch (field) {
			case NAME__PROP: internalSetName((String) value); break;
			case MODULE__PROP: internalSetModule((String) value); break;
			case MODULE_LABEL__PROP: internalSetModuleLabel((String) value); break;
			case LABEL__PROP: internalSetLabel((String) value); break;
			case KIND__PROP: internalSetKind((String) value); break;

		}
	}

	/** Reads a new instance from the given reader. */
	public static InstanceTypeInfo readInstanceTypeInfo(JsonReader in) throws IOException {
		// Fields absent from the input keep their empty-string defaults.
		InstanceTypeInfo result = new InstanceTypeInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		// Written in the same order as PROPERTIES: name, module, moduleLabel, label, kind.
		out.name("name");
		out.value(getName());
		out.name("module");
		out.value(getModule());
		out.name("moduleLabel");
		out.value(getModuleLabel());
		out.name("label");
		out.value(getLabel());
		out.name("kind");
		out.value(getKind());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "name": {
				// A JSON null is accepted here, so after reading, a field may hold null instead of
				// "".
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "module": {
				setModule(JsonUtil.nextStringOptional(in));
				break;
			}
			case "moduleLabel": {
				setModuleLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case "label": {
				setLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case "kind": {
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Names not handled here are delegated to the base class.
				super.readField(in, field);
				break;
		}
	}

}
