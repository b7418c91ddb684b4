/*
 * Holds one annotation property description (its name, description, required flag and a list of
 * ImplementationOption entries) and converts it to and from JSON through the msgbuf base class.
 * Public setters return this for chaining and funnel into final internal setters, which the
 * reflective set(String, Object) also calls, so named and reflective writes share one code path.
 * writeFields emits the four properties in the same order as PROPERTIES, while readField
 * dispatches on each property name read and passes any other name to the superclass. The
 * implementations list is one final list that setters refill in place and never replace.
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
 * Information about an annotation property.
 */
public class AnnotationPropertyInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link AnnotationPropertyInfo} type in JSON format. */
	public static final String ANNOTATION_PROPERTY_INFO__TYPE = "AnnotationPropertyInfo";
	/** Identifier for the property {@link #getName()} in JSON format. */
	public static final String NAME__PROP = "name";
	/** Identifier for the property {@link #getDescription()} in JSON format. */
	public static final String DESCRIPTION__PROP = "description";
	/** Identifier for the property {@link #isRequired()} in JSON format. */
	public static final String REQUIRED__PROP = "required";
	/** Identifier for the property {@link #getImplementations()} in JSON format. */
	public static final String IMPLEMENTATIONS__PROP = "implementations";

	/**
	 * Creates a new {@link AnnotationPropertyInfo} instance.
	 */
	public static AnnotationPropertyInfo create() {
		return new AnnotationPropertyInfo();
	}

	private String _name = "";

	private String _description = "";

	private boolean _required = false;

	/**
	 * getImplementations returns this live list itself, so callers that add to or clear it through
	 * the getter change this object directly.
	 */
	private final List<ImplementationOption> _implementations = new ArrayList<>();

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(NAME__PROP, DESCRIPTION__PROP, REQUIRED__PROP, IMPLEMENTATIONS__PROP));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// The argument list is empty, so TRANSIENT_PROPERTIES is an empty set and writeFields
		// writes all four properties.
		tmp.addAll(Arrays.<String>asList());

		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * @see #create()
	 */
	protected AnnotationPropertyInfo() {
		super();
	}

	/**
	 * The property name.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public AnnotationPropertyInfo setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * @see #getName()
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * Human-readable description of the property.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * @see #getDescription()
	 */
	public AnnotationPropertyInfo setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/**
	 * @see #getDescription()
	 */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	/**
	 * Whether this property is mandatory.
	 */
	public final boolean isRequired() {
		return _required;
	}

	/**
	 * @see #isRequired()
	 */
	public AnnotationPropertyInfo setRequired(boolean value) {
		internalSetRequired(value);
		return this;
	}

	/**
	 * @see #isRequired()
	 */
	protected final void internalSetRequired(boolean value) {
		_required = value;
	}

	/**
	 * Available implementations.
	 */
	public final List<ImplementationOption> getImplementations() {
		return _implementations;
	}

	/**
	 * @see #getImplementations()
	 */
	public AnnotationPropertyInfo setImplementations(List<? extends ImplementationOption> value) {
		internalSetImplementations(value);
		return this;
	}

	/**
	 * @see #getImplementations()
	 */
	protected final void internalSetImplementations(List<? extends ImplementationOption> value) {
		// Rejecting null keeps the list non-null at all times; passing an empty list is the way to
		// clear all entries.
		if (value == null) {
			throw new IllegalArgumentException("Property 'implementations' cannot be null.");
		}
		// Clearing and copying keeps the same list instance, so references obtained earlier from
		// getImplementations see the new entries.
		_implementations.clear();
		_implementations.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getImplementations()} list.
	 */
	public AnnotationPropertyInfo addImplementation(ImplementationOption value) {
		internalAddImplementation(value);
		return this;
	}

	/**
	 * Adds a value to the {@link #getImplementations()} list.
	 */
	protected final void internalAddImplementation(ImplementationOption value) {
		_implementations.add(value);
	}

	/**
	 * Removes a value from the {@link #getImplementations()} list.
	 */
	public final void removeImplementation(ImplementationOption value) {
		// List.remove(Object) drops only the first equal entry and leaves the list unchanged if
		// none matches.
		_implementations.remove(value);
	}

	@Override
	public String jsonType() {
		return ANNOTATION_PROPERTY_INFO__TYPE;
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
		// A name outside PROPERTIES falls through to return null instead of throwing.
		switch (field) {
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
			case REQUIRED__PROP: return isRequired();
			case IMPLEMENTATIONS__PROP: return getImplementations();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored; a value of the wrong type throws ClassCastException, and a
		// null for required throws NullPointerException when the Boolean is unboxed.
		switch (field) {
			case NAME__PROP: internalSetName((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
			case REQUIRED__PROP: internalSetRequired((Boolean) value); break;
			case IMPLEMENTATIONS__PROP: internalSetImplementations(Conversions.asList(ImplementationOption.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationPropertyInfo readAnnotationPropertyInfo(JsonReader in) throws IOException {
		AnnotationPropertyInfo result = new AnnotationPropertyInfo();
		// readContent drives readField once per property found, so any property missing from the
		// JSON keeps its field default: an empty string, false or an empty list.
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields first, so these four follow them in the same JSON
		// object.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(REQUIRED__PROP);
		out.value(isRequired());
		out.name(IMPLEMENTATIONS__PROP);
		out.beginArray();
		for (ImplementationOption x : getImplementations()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			case REQUIRED__PROP: {
				setRequired(in.nextBoolean());
				break;
			}
			case IMPLEMENTATIONS__PROP: {
				// Entries are gathered into a fresh list and handed to setImplementations only
				// after the array ends, so they replace rather than extend the current ones; an
				// object holding three options that reads a two-element array ends with two.
				List<ImplementationOption> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(ImplementationOption.readImplementationOption(in));
				}
				in.endArray();
				setImplementations(newValue);
				break;
			}
			// Names not handled here go to the superclass, which decides what happens to
			// unrecognized properties.
			default: super.readField(in, field);
		}
	}

}
