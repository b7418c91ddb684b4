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
 * Response containing information about types in the domain model.
 */
public class TypeListResponse extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Creates a {@link TypeListResponse} instance.
	 */
	public static TypeListResponse create() {
		// Returns an instance whose types list is empty.
		return new TypeListResponse();
	}

	/** Identifier for the {@link TypeListResponse} type in JSON format. */
	public static final String TYPE_LIST_RESPONSE__TYPE = "TypeListResponse";

	/** Identifier for the {@link #getTypes() types} property. */
	public static final String TYPES__PROP = "types";

	/**
	 * A final list owned by this object. Setters replace its contents in place, and the getter
	 * exposes it directly.
	 */
	private final List<TypeInfo> _types = new ArrayList<>();

	/**
	 * Creates a {@link TypeListResponse} instance.
	 *
	 * @see #create()
	 */
	protected TypeListResponse() {
		super();
	}

	/**
	 * Summary information about the types in the domain model.
	 */
	public final List<TypeInfo> getTypes() {
		return _types;
	}

	/**
	 * @see #getTypes()
	 */
	public TypeListResponse setTypes(List<? extends TypeInfo> value) {
		internalSetTypes(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTypes()} without chain call utility.
	 * 
	 * @see #getTypes()
	 */
	protected final void internalSetTypes(List<? extends TypeInfo> value) {
		// Rejects null with IllegalArgumentException before the list is cleared, so a failed call
		// leaves the current contents untouched.
		if (value == null)
			throw new IllegalArgumentException("Property 'types' cannot be null.");
		// Clearing first means that passing the list returned by getTypes() empties it.
		_types.clear();
		_types.addAll(value);
	}

	/**
	 * @see #getTypes()
	 * @see #internalAddType(TypeInfo)
	 */
	public TypeListResponse addType(TypeInfo value) {
		internalAddType(value);
		return this;
	}

	/**
	 * Implementation of {@link #addType(TypeInfo)} without chain call utility.
	 * 
	 * @see #addType(TypeInfo)
	 */
	protected final void internalAddType(TypeInfo value) {
		// Accepts any value, including null or an entry already present. A null entry later fails
		// during writeFields, which calls writeTo on every element.
		_types.add(value);
	}

	/**
	 * @see #getTypes()
	 */
	public final void removeType(TypeInfo value) {
		// Relies on TypeInfo equality and removes only the first matching entry.
		_types.remove(value);
	}

	@Override
	public String jsonType() {
		return TYPE_LIST_RESPONSE__TYPE;
	}

	/**
	 * The fields of this class.
	 */
	static final List<String> PROPERTIES;
	static {
		List<String> local = Arrays.asList(TYPES__PROP);
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Fields of this instance.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Transient fields of this instance.
	 */
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/**
	 * Generic readonly field access.
	 */
	@Override
	public Object get(String field) {
		switch (field) {
		case TYPES__PROP: return getTypes();
		}
		return null;
	}

	/**
	 * Generic field update.
	 */
	@Override
	public void set(String field, Object value) {
		switch (field) {
		// The converted list goes through internalSetTypes, so a null result fails with
		// IllegalArgumentException. Unknown field names are ignored.
		case TYPES__PROP: internalSetTypes(Conversions.asList(TypeInfo.class, value)); break;
		}
	}

	/**
	 * The transient fields of this class.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TypeListResponse readTypeListResponse(JsonReader in) throws IOException {
		TypeListResponse result = new TypeListResponse();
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
		out.name(TYPES__PROP);
		out.beginArray();
		for (TypeInfo x : getTypes()) {
			// Each entry is written as a complete nested object through its own writeTo.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
		case TYPES__PROP: {
			List<TypeInfo> newValue = new ArrayList<>();
			in.beginArray();
			while (in.hasNext()) {
				TypeInfo x;
				// Each array element is read as a full TypeInfo, starting from that type's
				// defaults.
				x = TypeInfo.readTypeInfo(in);
				newValue.add(x);
			}
			in.endArray();
			// The parsed list replaces any earlier contents in a single step.
			setTypes(newValue);
			break;
		}
		default:
			super.readField(in, field);
		}
	}

}
