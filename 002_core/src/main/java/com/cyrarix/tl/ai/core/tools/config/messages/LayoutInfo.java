package com.cyrarix.tl.ai.core.tools.config.messages;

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
 * Information about a layout.
 */
public class LayoutInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link LayoutInfo}. */
	public static final String LAYOUT_INFO__TYPE = "LayoutInfo";

	/**
	 * Creates a {@link LayoutInfo} instance.
	 */
	public static LayoutInfo create() {
		// Each new instance starts with every string property set to "" and hasTemplate set to
		// false, so a fresh instance never returns null from a getter.
		return new LayoutInfo();
	}

	/** Identifier for property {@link #getLayoutKey()}. */
	public static final String LAYOUT_KEY__PROP = "layoutKey";

	/**
	 * The layouts key.
	 */
	private String _layoutKey = "";

	/** Identifier for property {@link #isHasTemplate()}. */
	public static final String HAS_TEMPLATE__PROP = "hasTemplate";

	/**
	 * Flag whether this layout has a template.
	 */
	private boolean _hasTemplate = false;

	/** Identifier for property {@link #getTemplateName()}. */
	public static final String TEMPLATE_NAME__PROP = "templateName";

	/**
	 * The layout's template name.
	 */
	private String _templateName = "";

	/** Identifier for property {@link #getArguments()}. */
	public static final String ARGUMENTS__PROP = "arguments";

	/**
	 * The layout's configured template arguments
	 */
	private String _arguments = "";

	/** Identifier for property {@link #getComponentConfig()}. */
	public static final String COMPONENT_CONFIG__PROP = "componentConfig";

	/**
	 * The layout's configured target component with its attributes.
	 */
	private String _componentConfig = "";

	/** Identifier for property {@link #getTemplateSchemaUri()}. */
	public static final String TEMPLATE_SCHEMA_URI__PROP = "templateSchemaUri";

	/**
	 * If applied template, the template's XML Schema file URI
	 */
	private String _templateSchemaUri = "";

	/**
	 * Property names in serialization order; writeFields emits the fields in this same order, so a
	 * new property has to be added here and there together.
	 */
	static final List<String> PROPERTIES = Collections
			.unmodifiableList(Arrays.asList(new String[]{ LAYOUT_KEY__PROP, HAS_TEMPLATE__PROP, TEMPLATE_NAME__PROP,
				ARGUMENTS__PROP, COMPONENT_CONFIG__PROP, TEMPLATE_SCHEMA_URI__PROP, }));

	/**
	 * Empty, so every property is both read and written; none is skipped.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(
		Arrays.asList(new String[] {})));

	/**
	 * Create a {@link LayoutInfo} instance.
	 *
	 * @see #create()
	 */
	protected LayoutInfo() {
		// Use create factory method instead.
	}

	/**
	 * The value of {@link #getLayoutKey()}.
	 */
	public final String getLayoutKey() {
		return _layoutKey;
	}

	/**
	 * Setter for {@link #getLayoutKey()}.
	 */
	public LayoutInfo setLayoutKey(String value) {
		internalSetLayoutKey(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getLayoutKey()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getLayoutKey()}.
	 * </p>
	 */
	protected final void internalSetLayoutKey(String value) {
		// The value is stored exactly as given, with no null check, so after setLayoutKey(null)
		// the getter returns null instead of the "" default.
		_layoutKey = value;
	}

	/**
	 * The value of {@link #isHasTemplate()}.
	 */
	public final boolean isHasTemplate() {
		return _hasTemplate;
	}

	/**
	 * Setter for {@link #isHasTemplate()}.
	 */
	public LayoutInfo setHasTemplate(boolean value) {
		internalSetHasTemplate(value);

		return this;
	}

	/**
	 * Internal setter for {@link #isHasTemplate()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #isHasTemplate()}.
	 * </p>
	 */
	protected final void internalSetHasTemplate(boolean value) {
		_hasTemplate = value;
	}

	/**
	 * The value of {@link #getTemplateName()}.
	 */
	public final String getTemplateName() {
		return _templateName;
	}

	/**
	 * Setter for {@link #getTemplateName()}.
	 */
	public LayoutInfo setTemplateName(String value) {
		internalSetTemplateName(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getTemplateName()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getTemplateName()}.
	 * </p>
	 */
	protected final void internalSetTemplateName(String value) {
		_templateName = value;
	}

	/**
	 * The value of {@link #getArguments()}.
	 */
	public final String getArguments() {
		return _arguments;
	}

	/**
	 * Setter for {@link #getArguments()}.
	 */
	public LayoutInfo setArguments(String value) {
		internalSetArguments(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getArguments()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getArguments()}.
	 * </p>
	 */
	protected final void internalSetArguments(String value) {
		_arguments = value;
	}

	/**
	 * The value of {@link #getComponentConfig()}.
	 */
	public final String getComponentConfig() {
		return _componentConfig;
	}

	/**
	 * Setter for {@link #getComponentConfig()}.
	 */
	public LayoutInfo setComponentConfig(String value) {
		internalSetComponentConfig(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getComponentConfig()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getComponentConfig()}.
	 * </p>
	 */
	protected final void internalSetComponentConfig(String value) {
		_componentConfig = value;
	}

	/**
	 * The value of {@link #getTemplateSchemaUri()}.
	 */
	public final String getTemplateSchemaUri() {
		return _templateSchemaUri;
	}

	/**
	 * Setter for {@link #getTemplateSchemaUri()}.
	 */
	public LayoutInfo setTemplateSchemaUri(String value) {
		internalSetTemplateSchemaUri(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getTemplateSchemaUri()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getTemplateSchemaUri()}.
	 * </p>
	 */
	protected final void internalSetTemplateSchemaUri(String value) {
		_templateSchemaUri = value;
	}

	@Override
	public String jsonType() {
		return LAYOUT_INFO__TYPE;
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
			// The boolean is returned boxed as a Boolean, so callers of get() must cast to
			// Boolean, not to boolean[] or String.
			case LAYOUT_KEY__PROP: return getLayoutKey();
			case HAS_TEMPLATE__PROP: return isHasTemplate();
			case TEMPLATE_NAME__PROP: return getTemplateName();
			case ARGUMENTS__PROP: return getArguments();
			case COMPONENT_CONFIG__PROP: return getComponentConfig();
			case TEMPLATE_SCHEMA_URI__PROP: return getTemplateSchemaUri();
		}
		// Names outside PROPERTIES give null here, so null cannot tell an unknown name apart from
		// a property that was set to null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Names outside PROPERTIES fall through the switch and are silently ignored.
			case LAYOUT_KEY__PROP: internalSetLayoutKey((String) value); break; 
			// Unboxing throws a NullPointerException for a null value and a ClassCastException for
			// anything that is not a Boolean.
			case HAS_TEMPLATE__PROP: internalSetHasTemplate((Boolean) value); break; 
			case TEMPLATE_NAME__PROP: internalSetTemplateName((String) value); break; 
			case ARGUMENTS__PROP: internalSetArguments((String) value); break; 
			case COMPONENT_CONFIG__PROP: internalSetComponentConfig((String) value); break; 
			case TEMPLATE_SCHEMA_URI__PROP: internalSetTemplateSchemaUri((String) value); break; 
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static LayoutInfo readLayoutInfo(JsonReader in) throws IOException {
		// Uses the protected constructor directly; this is the same as create(), since create()
		// adds nothing.
		LayoutInfo result = new LayoutInfo();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/** Serializes all properties of this type including supertypes to the given writer. */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Supertype fields are written first, then this type's fields in PROPERTIES order.
		super.writeFields(out);
		out.name(LAYOUT_KEY__PROP);
		out.value(getLayoutKey());
		out.name(HAS_TEMPLATE__PROP);
		out.value(isHasTemplate());
		out.name(TEMPLATE_NAME__PROP);
		out.value(getTemplateName());
		out.name(ARGUMENTS__PROP);
		out.value(getArguments());
		out.name(COMPONENT_CONFIG__PROP);
		out.value(getComponentConfig());
		out.name(TEMPLATE_SCHEMA_URI__PROP);
		out.value(getTemplateSchemaUri());
	}

	/** Reads a field of this instance from the given {@link JsonReader}. */
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case LAYOUT_KEY__PROP: {
				// nextStringOptional is used instead of a plain string read, so a JSON null may
				// end up stored in the field.
				setLayoutKey(JsonUtil.nextStringOptional(in));
				break;
			}
			case HAS_TEMPLATE__PROP: {
				// Unlike the string fields, a boolean is read strictly, so JSON null in this
				// position makes reading fail.
				setHasTemplate(in.nextBoolean());
				break;
			}
			case TEMPLATE_NAME__PROP: {
				setTemplateName(JsonUtil.nextStringOptional(in));
				break;
			}
			case ARGUMENTS__PROP: {
				setArguments(JsonUtil.nextStringOptional(in));
				break;
			}
			case COMPONENT_CONFIG__PROP: {
				setComponentConfig(JsonUtil.nextStringOptional(in));
				break;
			}
			case TEMPLATE_SCHEMA_URI__PROP: {
				setTemplateSchemaUri(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Unknown field names are handed to the supertype, which decides whether to skip
				// them or reject them.
				super.readField(in, field);
		}
	}

}
