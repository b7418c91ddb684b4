package com.cyrarix.tl.ai.core.tools.config.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Information about a layout template.
 */
public class LayoutTemplateInfo extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier for the {@link LayoutTemplateInfo} type in JSON format. */
	public static final String LAYOUT_TEMPLATE_INFO__TYPE = "LayoutTemplateInfo";

	/** @see #getName() */
	public static final String NAME__PROP = "name";

	/** @see #getLabel() */
	public static final String LABEL__PROP = "label";

	/** @see #getGroups() */
	public static final String GROUPS__PROP = "groups";

	/**
	 * Creates a {@link LayoutTemplateInfo} instance.
	 */
	public static LayoutTemplateInfo create() {
		return new LayoutTemplateInfo();
	}

	private String _name = "";

	private String _label = "";

	/**
	 * The list is final and only refilled, so the list returned by getGroups stays the same object
	 * across setGroups calls.
	 */
	private final java.util.List<String> _groups = new ArrayList<>();

	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		NAME__PROP,
		LABEL__PROP,
		GROUPS__PROP));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.<String> asList()));

	/**
	 * Constructor for {@link LayoutTemplateInfo}.
	 *
	 * <p>
	 * Use {@link #create()} for stable instantiation when possible.
	 * </p>
	 */
	protected LayoutTemplateInfo() {
		super();
	}

	/**
	 * The template key to use with create_layout.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public LayoutTemplateInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Implementation of {@link #setName(String)} without cast.
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * Human-readable template label.
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * @see #getLabel()
	 */
	public LayoutTemplateInfo setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLabel(String)} without cast.
	 */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/**
	 * Layout groups used by this template.
	 */
	public final java.util.List<String> getGroups() {
		return _groups;
	}

	/**
	 * @see #getGroups()
	 */
	public LayoutTemplateInfo setGroups(java.util.List<? extends String> value) {
		internalSetGroups(value);
		return this;
	}

	/**
	 * Implementation of {@link #setGroups(java.util.List)} without cast.
	 */
	protected final void internalSetGroups(java.util.List<? extends String> value) {
		// Clearing first means that passing getGroups() itself to setGroups leaves the list empty.
		_groups.clear();
		// A null argument throws only after the clear, so the old groups are already gone at that
		// point.
		_groups.addAll(value);
	}

	/**
	 * Adds values to {@link #getGroups()}.
	 * @see #getGroups()
	 */
	public LayoutTemplateInfo addGroup(String x) {
		internalAddGroup(x);
		return this;
	}

	/**
	 * Implementation of {@link #addGroup(String)} without cast.
	 */
	protected final void internalAddGroup(String x) {
		_groups.add(x);
	}

	/**
	 * Removes values from {@link #getGroups()}.
	 * @see #getGroups()
	 */
	public final void removeGroup(String x) {
		// Removes only the first equal entry, so duplicate group names stay in the list once each
		// time they are removed.
		_groups.remove(x);
	}

	@Override
	public String jsonType() {
		return LAYOUT_TEMPLATE_INFO__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case NAME__PROP: return getName();
			case LABEL__PROP: return getLabel();
			case GROUPS__PROP: return getGroups();
		}
		return null;
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public void set(String field, Object value) {
		switch(field) {
			case NAME__PROP: internalSetName((String) value); break;
			case LABEL__PROP: internalSetLabel((String) value); break;
			// The value is converted to a list of strings before it is stored, so a value of
			// another list type can be given.
			case GROUPS__PROP: internalSetGroups((java.util.List<String>) de.haumacher.msgbuf.util.Conversions.asList(String.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static LayoutTemplateInfo readLayoutTemplateInfo(JsonReader in) throws IOException {
		LayoutTemplateInfo result = new LayoutTemplateInfo();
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
		out.name(NAME__PROP);
		out.value(getName());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(GROUPS__PROP);
		out.beginArray();
		// A null entry in the list is passed to the writer as it is.
		for (String x : getGroups()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case NAME__PROP: {
				setName(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			case LABEL__PROP: {
				setLabel(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			case GROUPS__PROP: {
				java.util.List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// A null array element is kept as null rather than being dropped.
					newValue.add(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setGroups(newValue);
				break;
			}
			default:
				super.readField(in, field);
		}
	}

}
