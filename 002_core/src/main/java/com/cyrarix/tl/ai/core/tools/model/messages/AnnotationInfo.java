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
 * Information about a single annotation.
 */
public class AnnotationInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link AnnotationInfo} type in JSON format. */
	public static final String ANNOTATION_INFO__TYPE = "AnnotationInfo";
	/** Identifier for the property {@link #getTag()} in JSON format. */
	public static final String TAG__PROP = "tag";
	/** Identifier for the property {@link #getConfigInterface()} in JSON format. */
	public static final String CONFIG_INTERFACE__PROP = "configInterface";
	/** Identifier for the property {@link #isInherited()} in JSON format. */
	public static final String INHERITED__PROP = "inherited";
	/** Identifier for the property {@link #getDefinedIn()} in JSON format. */
	public static final String DEFINED_IN__PROP = "definedIn";
	/** Identifier for the property {@link #getConfigJson()} in JSON format. */
	public static final String CONFIG_JSON__PROP = "configJson";

	/**
	 * Creates a new {@link AnnotationInfo} instance.
	 */
	public static AnnotationInfo create() {
		return new AnnotationInfo();
	}

	/**
	 * Fields start as empty strings, so a freshly created instance writes "" rather than null for
	 * every string property.
	 */
	private String _tag = "";

	private String _configInterface = "";

	private boolean _inherited = false;

	private String _definedIn = "";

	private String _configJson = "";

	/**
	 * Fixes the order of property names reported by properties(); it matches the order writeFields
	 * emits them.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(TAG__PROP, CONFIG_INTERFACE__PROP, INHERITED__PROP, DEFINED_IN__PROP, CONFIG_JSON__PROP));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// No property is transient, so the set stays empty and every property takes part in
		// serialization.
		tmp.addAll(Arrays.<String>asList());

		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * @see #create()
	 */
	protected AnnotationInfo() {
		super();
	}

	/**
	 * The annotation element name (tag).
	 */
	public final String getTag() {
		return _tag;
	}

	/**
	 * @see #getTag()
	 */
	public AnnotationInfo setTag(String value) {
		internalSetTag(value);
		return this;
	}

	/**
	 * @see #getTag()
	 */
	protected final void internalSetTag(String value) {
		_tag = value;
	}

	/**
	 * The config interface name for this annotation.
	 */
	public final String getConfigInterface() {
		return _configInterface;
	}

	/**
	 * @see #getConfigInterface()
	 */
	public AnnotationInfo setConfigInterface(String value) {
		internalSetConfigInterface(value);
		return this;
	}

	/**
	 * @see #getConfigInterface()
	 */
	protected final void internalSetConfigInterface(String value) {
		_configInterface = value;
	}

	/**
	 * Whether this annotation was inherited.
	 */
	public final boolean isInherited() {
		return _inherited;
	}

	/**
	 * @see #isInherited()
	 */
	public AnnotationInfo setInherited(boolean value) {
		internalSetInherited(value);
		return this;
	}

	/**
	 * @see #isInherited()
	 */
	protected final void internalSetInherited(boolean value) {
		_inherited = value;
	}

	/**
	 * Where this annotation is defined.
	 * 
	 * <p>
	 * May be empty.
	 * </p>
	 */
	public final String getDefinedIn() {
		return _definedIn;
	}

	/**
	 * @see #getDefinedIn()
	 */
	public AnnotationInfo setDefinedIn(String value) {
		internalSetDefinedIn(value);
		return this;
	}

	/**
	 * @see #getDefinedIn()
	 */
	protected final void internalSetDefinedIn(String value) {
		_definedIn = value;
	}

	/**
	 * JSON serialization of the annotation configuration.
	 */
	public final String getConfigJson() {
		return _configJson;
	}

	/**
	 * @see #getConfigJson()
	 */
	public AnnotationInfo setConfigJson(String value) {
		internalSetConfigJson(value);
		return this;
	}

	/**
	 * @see #getConfigJson()
	 */
	protected final void internalSetConfigJson(String value) {
		_configJson = value;
	}

	@Override
	public String jsonType() {
		return ANNOTATION_INFO__TYPE;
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
		switch (field) {
			case TAG__PROP: return getTag();
			case CONFIG_INTERFACE__PROP: return getConfigInterface();
			// The boolean is autoboxed to Boolean for the reflective interface.
			case INHERITED__PROP: return isInherited();
			case DEFINED_IN__PROP: return getDefinedIn();
			case CONFIG_JSON__PROP: return getConfigJson();
		}
		// Unknown field names yield null instead of throwing.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TAG__PROP: internalSetTag((String) value); break;
			case CONFIG_INTERFACE__PROP: internalSetConfigInterface((String) value); break;
			// Unboxing the cast value throws NullPointerException if a null is passed for this
			// boolean property.
			case INHERITED__PROP: internalSetInherited((Boolean) value); break;
			case DEFINED_IN__PROP: internalSetDefinedIn((String) value); break;
			case CONFIG_JSON__PROP: internalSetConfigJson((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationInfo readAnnotationInfo(JsonReader in) throws IOException {
		AnnotationInfo result = new AnnotationInfo();
		// Fields absent from the JSON keep their constructor defaults, e.g. "" or false.
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are written first, ahead of this type's own properties.
		super.writeFields(out);
		out.name(TAG__PROP);
		out.value(getTag());
		out.name(CONFIG_INTERFACE__PROP);
		out.value(getConfigInterface());
		out.name(INHERITED__PROP);
		out.value(isInherited());
		out.name(DEFINED_IN__PROP);
		out.value(getDefinedIn());
		out.name(CONFIG_JSON__PROP);
		out.value(getConfigJson());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TAG__PROP: {
				// A JSON null read here is passed to the setter unchanged, so the empty-string
				// default can be replaced by null.
				setTag(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONFIG_INTERFACE__PROP: {
				setConfigInterface(JsonUtil.nextStringOptional(in));
				break;
			}
			case INHERITED__PROP: {
				// nextBoolean gets no optional wrapper; a JSON null for this field fails the read.
				setInherited(in.nextBoolean());
				break;
			}
			case DEFINED_IN__PROP: {
				setDefinedIn(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONFIG_JSON__PROP: {
				setConfigJson(JsonUtil.nextStringOptional(in));
				break;
			}
			// Names not known here are delegated to the superclass reader.
			default: super.readField(in, field);
		}
	}

}
