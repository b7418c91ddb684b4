package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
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
 * Result of the meta model inspection tool reporting where a type is used.
 *
 * @see PropertyUsage
 *
 * @see ReferenceUsage
 *
 * @see SubclassUsage
 */
public class TypeUsageResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** Qualified name of the <code>TypeUsageResponse</code> type. */
	public static final String TYPE_USAGE_RESPONSE__TYPE = "TypeUsageResponse";

	/** Name of the {@link #getProperties() properties} property. */
	public static final String PROPERTIES__PROP = "properties";

	/** Name of the {@link #getReferences() references} property. */
	public static final String REFERENCES__PROP = "references";

	/** Name of the {@link #getSubclasses() subclasses} property. */
	public static final String SUBCLASSES__PROP = "subclasses";

	/**
	 * Creates a {@link TypeUsageResponse} instance.
	 */
	public static TypeUsageResponse create() {
		return new TypeUsageResponse();
	}

	/**
	 * All three lists are final and owned here; setters copy into them, so callers keep their own
	 * lists.
	 */
	private final List<PropertyUsage> _properties = new ArrayList<>();

	private final List<ReferenceUsage> _references = new ArrayList<>();

	private final List<SubclassUsage> _subclasses = new ArrayList<>();

	/** @see #properties() */
	static final List<String> PROPERTIES = 
		Collections.unmodifiableList(Arrays.asList(new String[] {"properties", "references", "subclasses"}));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		// No property is transient, so the set stays empty and all three lists are always written.
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(new String[] {
		}));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Creates a {@link TypeUsageResponse} instance.
	 *
	 * @see #create()
	 */
	protected TypeUsageResponse() {
		super();
	}

	/**
	 * Information about each property found.
	 *
	 * <p>
	 * Properties found for the type.
	 * </p>
	 */
	public final List<PropertyUsage> getProperties() {
		return _properties;
	}

	/**
	 * @see #getProperties()
	 */
	public TypeUsageResponse setProperties(List<? extends PropertyUsage> value) {
		internalSetProperties(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getProperties() properties} without chain call utility.
	 */
	protected final void internalSetProperties(List<? extends PropertyUsage> value) {
		// Null is refused before clearing, so a rejected call keeps the old properties.
		if (value == null) throw new IllegalArgumentException("Property 'properties' cannot be null.");
		// Clearing first means passing getProperties() itself to this setter would leave the list
		// empty.
		_properties.clear();
		_properties.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getProperties()} list.
	 */
	public TypeUsageResponse addProperty(PropertyUsage value) {
		internalAddProperty(value);
		return this;
	}

	/**
	 * Implementation of {@link #addProperty(PropertyUsage)} without chain call utility.
	 */
	protected final void internalAddProperty(PropertyUsage value) {
		// Elements are added without a null check; a null entry would fail later when written.
		_properties.add(value);
	}

	/**
	 * Removes a value from the {@link #getProperties()} list.
	 */
	public final void removeProperty(PropertyUsage value) {
		// Only the first equal element is removed; a missing value is ignored.
		_properties.remove(value);
	}

	/**
	 * Information about the types referencing the requested type.
	 *
	 * <p>
	 * Types in which the requested type is used via a reference.
	 * </p>
	 */
	public final List<ReferenceUsage> getReferences() {
		return _references;
	}

	/**
	 * @see #getReferences()
	 */
	public TypeUsageResponse setReferences(List<? extends ReferenceUsage> value) {
		internalSetReferences(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getReferences() references} without chain call utility.
	 */
	protected final void internalSetReferences(List<? extends ReferenceUsage> value) {
		// Same rule as for properties: null is refused and the old references stay unchanged.
		if (value == null) throw new IllegalArgumentException("Property 'references' cannot be null.");
		_references.clear();
		_references.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getReferences()} list.
	 */
	public TypeUsageResponse addReference(ReferenceUsage value) {
		internalAddReference(value);
		return this;
	}

	/**
	 * Implementation of {@link #addReference(ReferenceUsage)} without chain call utility.
	 */
	protected final void internalAddReference(ReferenceUsage value) {
		_references.add(value);
	}

	/**
	 * Removes a value from the {@link #getReferences()} list.
	 */
	public final void removeReference(ReferenceUsage value) {
		_references.remove(value);
	}

	/**
	 * Information about the direct subclasses of the inspected class.
	 *
	 * <p>
	 * Subclasses for the type.
	 * </p>
	 */
	public final List<SubclassUsage> getSubclasses() {
		return _subclasses;
	}

	/**
	 * @see #getSubclasses()
	 */
	public TypeUsageResponse setSubclasses(List<? extends SubclassUsage> value) {
		internalSetSubclasses(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSubclasses() subclasses} without chain call utility.
	 */
	protected final void internalSetSubclasses(List<? extends SubclassUsage> value) {
		// Same rule as for properties: null is refused and the old subclasses stay unchanged.
		if (value == null) throw new IllegalArgumentException("Property 'subclasses' cannot be null.");
		_subclasses.clear();
		_subclasses.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getSubclasses()} list.
	 */
	public TypeUsageResponse addSubclass(SubclassUsage value) {
		internalAddSubclass(value);
		return this;
	}

	/**
	 * Implementation of {@link #addSubclass(SubclassUsage)} without chain call utility.
	 */
	protected final void internalAddSubclass(SubclassUsage value) {
		_subclasses.add(value);
	}

	/**
	 * Removes a value from the {@link #getSubclasses()} list.
	 */
	public final void removeSubclass(SubclassUsage value) {
		_subclasses.remove(value);
	}

	@Override
	public String jsonType() {
		return TYPE_USAGE_RESPONSE__TYPE;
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
			case PROPERTIES__PROP: return getProperties();
			case REFERENCES__PROP: return getReferences();
			case SUBCLASSES__PROP: return getSubclasses();
			default: return null;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch (field) {
			// A key that is not one of the three names is ignored without an error.
			case PROPERTIES__PROP: internalSetProperties(Conversions.asList(PropertyUsage.class, value)); break;
			case REFERENCES__PROP: internalSetReferences(Conversions.asList(ReferenceUsage.class, value)); break;
			case SUBCLASSES__PROP: internalSetSubclasses(Conversions.asList(SubclassUsage.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static TypeUsageResponse readTypeUsageResponse(JsonReader in) throws IOException {
		TypeUsageResponse result = new TypeUsageResponse();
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
		// Each list is always written, even when empty, so a reader always finds all three keys.
		out.name(PROPERTIES__PROP);
		out.beginArray();
		for (PropertyUsage x : getProperties()) {
			x.writeTo(out);
		}
		out.endArray();

		out.name(REFERENCES__PROP);
		out.beginArray();
		for (ReferenceUsage x : getReferences()) {
			x.writeTo(out);
		}
		out.endArray();

		out.name(SUBCLASSES__PROP);
		out.beginArray();
		for (SubclassUsage x : getSubclasses()) {
			x.writeTo(out);
		}
		out.endArray();

	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case PROPERTIES__PROP: {
				// Each list is built separately and installed only after its whole array has been
				// read.
				List<PropertyUsage> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(PropertyUsage.readPropertyUsage(in));
				}
				in.endArray();
				setProperties(newValue);
				break;
			}
			case REFERENCES__PROP: {
				List<ReferenceUsage> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(ReferenceUsage.readReferenceUsage(in));
				}
				in.endArray();
				setReferences(newValue);
				break;
			}
			case SUBCLASSES__PROP: {
				List<SubclassUsage> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(SubclassUsage.readSubclassUsage(in));
				}
				in.endArray();
				setSubclasses(newValue);
				break;
			}
			// Unknown fields go to the superclass, which decides how to handle them.
			default: super.readField(in, field); break;
		}
	}

}
