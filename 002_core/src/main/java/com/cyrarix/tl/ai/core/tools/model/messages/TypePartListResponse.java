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
 * Result of the meta model inspection tool listing type parts.
 *
 * @see TypePartInfo
 */
public class TypePartListResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** Qualified name of the <code>TypePartListResponse</code> type. */
	public static final String TYPE_PART_LIST_RESPONSE__TYPE = "TypePartListResponse";

	/** Name of the {@link #getParts() parts} property. */
	public static final String PARTS__PROP = "parts";

	/**
	 * Creates a {@link TypePartListResponse} instance.
	 */
	public static TypePartListResponse create() {
		return new TypePartListResponse();
	}

	/**
	 * The list is final and owned by this object; setters copy into it, so callers never share
	 * their own list with it.
	 */
	private final List<TypePartInfo> _parts = new ArrayList<>();

	/** @see #properties() */
	static final List<String> PROPERTIES = 
		Collections.unmodifiableList(Arrays.asList(new String[] {"parts"}));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		// No parts property is transient, so the set stays empty and every property is written.
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(new String[] {
		}));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Creates a {@link TypePartListResponse} instance.
	 *
	 * @see #create()
	 */
	protected TypePartListResponse() {
		super();
	}

	/**
	 * Information of the part.
	 *
	 * <p>
	 * Part that was found.
	 * </p>
	 */
	public final List<TypePartInfo> getParts() {
		return _parts;
	}

	/**
	 * @see #getParts()
	 */
	public TypePartListResponse setParts(List<? extends TypePartInfo> value) {
		internalSetParts(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getParts() parts} without chain call utility.
	 */
	protected final void internalSetParts(List<? extends TypePartInfo> value) {
		// Null is refused before the list is cleared, so a failed call leaves the old parts in
		// place.
		if (value == null) throw new IllegalArgumentException("Property 'parts' cannot be null.");
		// Clearing before adding replaces the contents; passing the list returned by getParts()
		// would empty it first.
		_parts.clear();
		_parts.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getParts()} list.
	 */
	public TypePartListResponse addPart(TypePartInfo value) {
		internalAddPart(value);
		return this;
	}

	/**
	 * Implementation of {@link #addPart(TypePartInfo)} without chain call utility.
	 */
	protected final void internalAddPart(TypePartInfo value) {
		// No null check here, unlike the setter; a null element would fail later in writeFields.
		_parts.add(value);
	}

	/**
	 * Removes a value from the {@link #getParts()} list.
	 */
	public final void removePart(TypePartInfo value) {
		// Removes only the first element equal to the value; it does nothing when there is no such
		// element.
		_parts.remove(value);
	}

	@Override
	public String jsonType() {
		return TYPE_PART_LIST_RESPONSE__TYPE;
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
			case PARTS__PROP: return getParts();
			default: return null;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch (field) {
			// A null value reaches internalSetParts and is refused there, unless Conversions maps
			// it to a list.
			case PARTS__PROP: internalSetParts(Conversions.asList(TypePartInfo.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static TypePartListResponse readTypePartListResponse(JsonReader in) throws IOException {
		TypePartListResponse result = new TypePartListResponse();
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
		out.name(PARTS__PROP);
		// The array is always written, so an empty list appears as [] rather than being left out.
		out.beginArray();
		for (TypePartInfo x : getParts()) {
			x.writeTo(out);
		}
		out.endArray();

	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case PARTS__PROP: {
				// Elements are gathered into a fresh list first, so a read error in the middle
				// leaves the current parts untouched.
				List<TypePartInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(TypePartInfo.readTypePartInfo(in));
				}
				in.endArray();
				setParts(newValue);
				break;
			}
			default: super.readField(in, field); break;
		}
	}

}
