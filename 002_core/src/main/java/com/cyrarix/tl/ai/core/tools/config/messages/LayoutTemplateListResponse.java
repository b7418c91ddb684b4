/*
 * Holds a list of layout templates and converts it to and from JSON under the property
 * "templates". Reading runs readLayoutTemplateListResponse, then the inherited readContent, then
 * readField, which parses each array element with LayoutTemplateInfo.readLayoutTemplateInfo.
 * Writing runs writeTo, then writeContent, then writeFields, which lets each element write itself.
 * The reflective get and set reach the same list by the name listed in PROPERTIES.
 */
package com.cyrarix.tl.ai.core.tools.config.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Response listing all available layout templates.
 */
public class LayoutTemplateListResponse extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier for the {@link LayoutTemplateListResponse} type in JSON format. */
	public static final String LAYOUT_TEMPLATE_LIST_RESPONSE__TYPE = "LayoutTemplateListResponse";

	/** @see #getTemplates() */
	public static final String TEMPLATES__PROP = "templates";

	/**
	 * Creates a {@link LayoutTemplateListResponse} instance.
	 */
	public static LayoutTemplateListResponse create() {
		return new LayoutTemplateListResponse();
	}

	/**
	 * This object owns the list and it is never replaced. The setters copy elements into it, and
	 * getTemplates returns the live list, so edits made through the returned list appear in the
	 * next write.
	 */
	private final java.util.List<LayoutTemplateInfo> _templates = new ArrayList<>();

	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		TEMPLATES__PROP));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.<String> asList()));

	/**
	 * Constructor for {@link LayoutTemplateListResponse}.
	 *
	 * <p>
	 * Use {@link #create()} for stable instantiation when possible.
	 * </p>
	 */
	protected LayoutTemplateListResponse() {
		super();
	}

	/**
	 * Available layout templates.
	 */
	public final java.util.List<LayoutTemplateInfo> getTemplates() {
		return _templates;
	}

	/**
	 * @see #getTemplates()
	 */
	public LayoutTemplateListResponse setTemplates(java.util.List<? extends LayoutTemplateInfo> value) {
		internalSetTemplates(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTemplates(java.util.List)} without cast.
	 */
	protected final void internalSetTemplates(java.util.List<? extends LayoutTemplateInfo> value) {
		// A null list is rejected, but null elements inside a list are copied without a check. An
		// empty list clears the templates, and they are then written as [].
		if (value == null) throw new IllegalArgumentException("Property 'templates' cannot be null.");
		_templates.clear();
		_templates.addAll(value);
	}

	/**
	 * Adds values to {@link #getTemplates()}.
	 * @see #getTemplates()
	 */
	public LayoutTemplateListResponse addTemplate(LayoutTemplateInfo x) {
		internalAddTemplate(x);
		return this;
	}

	/**
	 * Implementation of {@link #addTemplate(LayoutTemplateInfo)} without cast.
	 */
	protected final void internalAddTemplate(LayoutTemplateInfo x) {
		_templates.add(x);
	}

	/**
	 * Removes values from {@link #getTemplates()}.
	 * @see #getTemplates()
	 */
	public final void removeTemplate(LayoutTemplateInfo x) {
		// This removes only the first element equal to x. Nothing changes when x is absent.
		_templates.remove(x);
	}

	@Override
	public String jsonType() {
		return LAYOUT_TEMPLATE_LIST_RESPONSE__TYPE;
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
			case TEMPLATES__PROP: return getTemplates();
		}
		// An unknown property name yields null instead of an error.
		return null;
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public void set(String field, Object value) {
		switch(field) {
			case TEMPLATES__PROP: internalSetTemplates((java.util.List<LayoutTemplateInfo>) de.haumacher.msgbuf.util.Conversions.asList(LayoutTemplateInfo.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static LayoutTemplateListResponse readLayoutTemplateListResponse(JsonReader in) throws IOException {
		LayoutTemplateListResponse result = new LayoutTemplateListResponse();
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
		out.name(TEMPLATES__PROP);
		out.beginArray();
		for (LayoutTemplateInfo x : getTemplates()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case TEMPLATES__PROP: {
				// Elements are gathered in a fresh list and installed only after endArray. If
				// parsing fails midway, the earlier templates stay in place. For example,
				// {"templates":[{…},{…}]} ends with two entries.
				java.util.List<LayoutTemplateInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(LayoutTemplateInfo.readLayoutTemplateInfo(in));
				}
				in.endArray();
				setTemplates(newValue);
				break;
			}
			default:
				// Any other name goes to the superclass, which decides how unknown fields are
				// handled.
				super.readField(in, field);
		}
	}

}
