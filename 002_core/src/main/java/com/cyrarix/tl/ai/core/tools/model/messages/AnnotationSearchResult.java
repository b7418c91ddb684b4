/*
 * Holds one annotation match as a mutable data object: a tag name, a configuration interface name,
 * a description and a list of AnnotationPropertyInfo options. Public chained setters route through
 * protected final internal setters, which the reflective set(String, Object) also calls by
 * property name. writeTo delegates to the inherited writeContent, while writeFields supplies this
 * type's properties and readField consumes them by name during readContent. Nested options are
 * written and read one by one through AnnotationPropertyInfo's own writeTo and reader.
 */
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
 * One matching annotation.
 */
public class AnnotationSearchResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link AnnotationSearchResult}. */
	public static final String ANNOTATION_SEARCH_RESULT__TYPE = "AnnotationSearchResult";

	/** Property name of {@link #getTagName()}. */
	public static final String TAG_NAME__PROP = "tagName";

	/** Property name of {@link #getConfigInterface()}. */
	public static final String CONFIG_INTERFACE__PROP = "configInterface";

	/** Property name of {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";

	/** Property name of {@link #getImplementationOptions()}. */
	public static final String IMPLEMENTATION_OPTIONS__PROP = "implementationOptions";

	/**
	 * Creates a {@link AnnotationSearchResult} instance.
	 */
	public static AnnotationSearchResult create() {
		return new AnnotationSearchResult();
	}

	private String _tagName = "";

	private String _configInterface = "";

	private String _description = "";

	/**
	 * The list object is final and never replaced; setters clear and refill it, so a reference
	 * obtained from getImplementationOptions keeps seeing later changes.
	 */
	private final List<AnnotationPropertyInfo> _implementationOptions = new ArrayList<>();

	/**
	 * Constructor for {@link AnnotationSearchResult}.
	 */
	protected AnnotationSearchResult() {
		super();
	}

	/**
	 * Annotation tag name.
	 */
	public final String getTagName() {
		return _tagName;
	}

	/**
	 * Annotation tag name.
	 */
	public AnnotationSearchResult setTagName(String value) {
		internalSetTagName(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTagName(String)}.
	 */
	protected final void internalSetTagName(String value) {
		this._tagName = value;
	}

	/**
	 * Fully qualified class name of the annotation configuration interface.
	 */
	public final String getConfigInterface() {
		return _configInterface;
	}

	/**
	 * Fully qualified class name of the annotation configuration interface.
	 */
	public AnnotationSearchResult setConfigInterface(String value) {
		internalSetConfigInterface(value);
		return this;
	}

	/**
	 * Implementation of {@link #setConfigInterface(String)}.
	 */
	protected final void internalSetConfigInterface(String value) {
		this._configInterface = value;
	}

	/**
	 * Description of the annotation.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * Description of the annotation.
	 */
	public AnnotationSearchResult setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/**
	 * Implementation of {@link #setDescription(String)}.
	 */
	protected final void internalSetDescription(String value) {
		this._description = value;
	}

	/**
	 * Available implementation options for this tag.
	 */
	public final List<AnnotationPropertyInfo> getImplementationOptions() {
		// Returns the internal mutable list itself, so edits made through it change this object's
		// state and its JSON output.
		return _implementationOptions;
	}

	/**
	 * @see #getImplementationOptions()
	 */
	public AnnotationSearchResult setImplementationOptions(List<? extends AnnotationPropertyInfo> value) {
		internalSetImplementationOptions(value);
		return this;
	}

	/**
	 * Implementation of {@link #setImplementationOptions(List)}.
	 */
	protected final void internalSetImplementationOptions(List<? extends AnnotationPropertyInfo> value) {
		// Null is rejected before the list is cleared, so a failed call leaves the existing
		// options in place.
		if (value == null) {
			throw new IllegalArgumentException("Property 'implementationOptions' cannot be null.");
		}
		// The elements are copied in, so later changes to the caller's list do not reach this
		// object.
		this._implementationOptions.clear();
		this._implementationOptions.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getImplementationOptions()} list.
	 */
	public AnnotationSearchResult addImplementationOption(AnnotationPropertyInfo value) {
		internalAddImplementationOption(value);
		return this;
	}

	/**
	 * Implementation of {@link #addImplementationOption(AnnotationPropertyInfo)}.
	 */
	protected final void internalAddImplementationOption(AnnotationPropertyInfo value) {
		// Null and duplicate entries are accepted as given.
		this._implementationOptions.add(value);
	}

	/**
	 * Removes a value from the {@link #getImplementationOptions()} list.
	 */
	public final void removeImplementationOption(AnnotationPropertyInfo value) {
		// Only the first entry equal to the value is dropped; if none matches, the list stays
		// unchanged.
		this._implementationOptions.remove(value);
	}

	@Override
	public String jsonType() {
		return ANNOTATION_SEARCH_RESULT__TYPE;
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

	/**
	 * Same order as writeFields uses: tagName, configInterface, description,
	 * implementationOptions.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TAG_NAME__PROP,
		CONFIG_INTERFACE__PROP,
		DESCRIPTION__PROP,
		IMPLEMENTATION_OPTIONS__PROP));

	/**
	 * Empty set, so no property of this type is transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		new String[0])));

	@Override
	public Object get(String field) {
		switch (field) {
			case TAG_NAME__PROP: return getTagName();
			case CONFIG_INTERFACE__PROP: return getConfigInterface();
			case DESCRIPTION__PROP: return getDescription();
			case IMPLEMENTATION_OPTIONS__PROP: return getImplementationOptions();
			// Unknown property names yield null rather than an exception.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored silently, a value of the wrong type fails with a
		// ClassCastException at the cast, and a null field name throws from the string switch.
		switch (field) {
			case TAG_NAME__PROP: internalSetTagName((String) value); break;
			case CONFIG_INTERFACE__PROP: internalSetConfigInterface((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
			// The raw value is turned into a typed list before the internal setter copies it.
			case IMPLEMENTATION_OPTIONS__PROP: internalSetImplementationOptions(Conversions.asList(AnnotationPropertyInfo.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationSearchResult readAnnotationSearchResult(JsonReader in) throws IOException {
		// Starts from the field defaults, so properties missing from the JSON keep empty strings
		// and an empty options list.
		AnnotationSearchResult result = new AnnotationSearchResult();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Inherited fields are written first, ahead of this type's four properties.
		super.writeFields(out);
		out.name(TAG_NAME__PROP);
		out.value(getTagName());
		out.name(CONFIG_INTERFACE__PROP);
		out.value(getConfigInterface());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(IMPLEMENTATION_OPTIONS__PROP);
		out.beginArray();
		for (AnnotationPropertyInfo x : getImplementationOptions()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TAG_NAME__PROP: {
				setTagName(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONFIG_INTERFACE__PROP: {
				setConfigInterface(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			case IMPLEMENTATION_OPTIONS__PROP: {
				// Elements are gathered into a fresh list and handed to the setter, which replaces
				// the whole list; a repeated key overwrites earlier options instead of appending.
				List<AnnotationPropertyInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(AnnotationPropertyInfo.readAnnotationPropertyInfo(in));
				}
				in.endArray();
				setImplementationOptions(newValue);
				break;
			}
			// Property names not handled here go to the superclass.
			default: super.readField(in, field);
		}
	}

}
