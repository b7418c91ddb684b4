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
 * Response containing a list of instances with pagination info.
 */
public class InstanceListResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** 
	 * Creates a {@link InstanceListResponse} instance.
	 */
	public static InstanceListResponse create() {
		return new InstanceListResponse();
	}

	/** Type literal for {@link InstanceListResponse}. */
	public static final String INSTANCE_LIST_RESPONSE__TYPE = "InstanceListResponse";

	/** Identifier for the property {@link #getModule()}. */
	public static final String MODULE__PROP = "module";

	/** Identifier for the property {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Identifier for the property {@link #getTotalCount()}. */
	public static final String TOTAL_COUNT__PROP = "totalCount";

	/** Identifier for the property {@link #getLimit()}. */
	public static final String LIMIT__PROP = "limit";

	/** Identifier for the property {@link #getOffset()}. */
	public static final String OFFSET__PROP = "offset";

	/** Identifier for the property {@link #getInstances()}. */
	public static final String INSTANCES__PROP = "instances";

	/** Identifier for the property {@link #getNextCursor()}. */
	public static final String NEXT_CURSOR__PROP = "nextCursor";

	/** Identifier for the property {@link #isHasMore()}. */
	public static final String HAS_MORE__PROP = "hasMore";

	/** Identifier for the property {@link #getHint()}. */
	public static final String HINT__PROP = "hint";

	private String _module = "";

	private String _type = "";

	/**
	 * The paging numbers default to zero and carry no range check; any int, including negatives,
	 * is accepted and serialized as given.
	 */
	private int _totalCount = 0;

	private int _limit = 0;

	private int _offset = 0;

	/**
	 * The list is final; setInstances copies into it, so later changes to the caller's list do not
	 * affect this response.
	 */
	private final List<InstanceEntry> _instances = new ArrayList<>();

	private String _nextCursor = "";

	private boolean _hasMore = false;

	private String _hint = "";

	/** 
	 * Creates a {@link InstanceListResponse} instance.
	 *
	 * @see #create()
	 */
	protected InstanceListResponse() { /* Implementation in base class */ }

	/**
	 * The module containing this data
	 */
	public final String getModule() {
		return _module;
	}

	/**
	 * @see #getModule()
	 */
	public InstanceListResponse setModule(String value) {
		internalSetModule(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getModule()}.
	 * 
	 * @see #getModule()
	 */
	protected final void internalSetModule(String value) {
		_module = value;
	}

	/**
	 * The type of instances returned
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public InstanceListResponse setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 * 
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Total number of matching instances
	 */
	public final int getTotalCount() {
		return _totalCount;
	}

	/**
	 * @see #getTotalCount()
	 */
	public InstanceListResponse setTotalCount(int value) {
		internalSetTotalCount(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTotalCount()}.
	 * 
	 * @see #getTotalCount()
	 */
	protected final void internalSetTotalCount(int value) {
		_totalCount = value;
	}

	/**
	 * Limit used for this request
	 */
	public final int getLimit() {
		return _limit;
	}

	/**
	 * @see #getLimit()
	 */
	public InstanceListResponse setLimit(int value) {
		internalSetLimit(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLimit()}.
	 * 
	 * @see #getLimit()
	 */
	protected final void internalSetLimit(int value) {
		_limit = value;
	}

	/**
	 * Offset used for this request
	 */
	public final int getOffset() {
		return _offset;
	}

	/**
	 * @see #getOffset()
	 */
	public InstanceListResponse setOffset(int value) {
		internalSetOffset(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOffset()}.
	 * 
	 * @see #getOffset()
	 */
	protected final void internalSetOffset(int value) {
		_offset = value;
	}

	/**
	 * The instances returned
	 * 
	 * @see #addInstance(InstanceEntry)
	 * @see #removeInstance(InstanceEntry)
	 */
	public final List<InstanceEntry> getInstances() {
		// Returns the live list, so callers can add or remove entries without going through
		// addInstance.
		return _instances;
	}

	/**
	 * @see #getInstances()
	 */
	public InstanceListResponse setInstances(List<? extends InstanceEntry> value) {
		internalSetInstances(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getInstances()}.
	 * 
	 * @see #getInstances()
	 */
	protected final void internalSetInstances(List<? extends InstanceEntry> value) {
		// Null is rejected; an empty list is the way to express a page with no instances.
		if (value == null) {
			throw new IllegalArgumentException("Property 'instances' cannot be null.");
		}
		// Contents are replaced, not appended; passing this object's own list would leave it
		// empty.
		_instances.clear();
		_instances.addAll(value);
	}

	/**
	 * @see #getInstances()
	 */
	public InstanceListResponse addInstance(InstanceEntry value) {
		internalAddInstance(value);
		return this;
	}

	/**
	 * Internal part of adding values to the container for list property {@link #getInstances()}.
	 * 
	 * @param value The value to add to the container.
	 */
	protected final void internalAddInstance(InstanceEntry value) {
		// Null entries are not rejected here, but writeFields would then fail with a
		// NullPointerException when it serializes that entry.
		_instances.add(value);
	}

	/**
	 * @see #getInstances()
	 */
	public final void removeInstance(InstanceEntry value) {
		// Removes only the first equal element; with duplicates the others remain.
		_instances.remove(value);
	}

	/**
	 * Cursor for next page (if more results exist)
	 */
	public final String getNextCursor() {
		return _nextCursor;
	}

	/**
	 * @see #getNextCursor()
	 */
	public InstanceListResponse setNextCursor(String value) {
		internalSetNextCursor(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getNextCursor()}.
	 * 
	 * @see #getNextCursor()
	 */
	protected final void internalSetNextCursor(String value) {
		_nextCursor = value;
	}

	/**
	 * Whether more results exist beyond this page
	 */
	public final boolean isHasMore() {
		return _hasMore;
	}

	/**
	 * @see #isHasMore()
	 */
	public InstanceListResponse setHasMore(boolean value) {
		internalSetHasMore(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isHasMore()}.
	 * 
	 * @see #isHasMore()
	 */
	protected final void internalSetHasMore(boolean value) {
		_hasMore = value;
	}

	/**
	 * Contextual hint for narrowing search
	 */
	public final String getHint() {
		return _hint;
	}

	/**
	 * @see #getHint()
	 */
	public InstanceListResponse setHint(String value) {
		internalSetHint(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getHint()}.
	 * 
	 * @see #getHint()
	 */
	protected final void internalSetHint(String value) {
		_hint = value;
	}

	/**
	 * The JSON type literal, i.e. {@value #INSTANCE_LIST_RESPONSE__TYPE}.
	 */
	@Override
	public String jsonType() {
		return INSTANCE_LIST_RESPONSE__TYPE;
	}

	/** 
	 * All {@link InstanceListResponse} property names.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		MODULE__PROP,
		TYPE__PROP,
		TOTAL_COUNT__PROP,
		LIMIT__PROP,
		OFFSET__PROP,
		INSTANCES__PROP,
		NEXT_CURSOR__PROP,
		HAS_MORE__PROP,
		HINT__PROP
	));

	/** 
	 * All transient {@link InstanceListResponse} property names.
	 * 
	 * @see #transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		
	)));

	/** 
	 * All {@link InstanceListResponse} property names.
	 */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** 
	 * All transient {@link InstanceListResponse} property names.
	 * 
	 * <p>
	 * Properties that are not serialized are called "transient" properties.
	 * </p>
	 */
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case MODULE__PROP: return getModule();
			case TYPE__PROP: return getType();
			case TOTAL_COUNT__PROP: return getTotalCount();
			case LIMIT__PROP: return getLimit();
			case OFFSET__PROP: return getOffset();
			case INSTANCES__PROP: return getInstances();
			case NEXT_CURSOR__PROP: return getNextCursor();
			case HAS_MORE__PROP: return isHasMore();
			case HINT__PROP: return getHint();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case MODULE__PROP: internalSetModule((String) value); break;
			case TYPE__PROP: internalSetType((String) value); break;
			// Unboxing the Integer throws a NullPointerException if value is null, because the
			// field is a primitive int.
			case TOTAL_COUNT__PROP: internalSetTotalCount((Integer) value); break;
			case LIMIT__PROP: internalSetLimit((Integer) value); break;
			case OFFSET__PROP: internalSetOffset((Integer) value); break;
			// The value is converted to a list of InstanceEntry instead of being cast directly, so
			// this case accepts more list forms than the other setters accept.
			case INSTANCES__PROP: internalSetInstances(Conversions.asList(InstanceEntry.class, value)); break;
			case NEXT_CURSOR__PROP: internalSetNextCursor((String) value); break;
			// A null Boolean fails on unboxing, since hasMore is a primitive.
			case HAS_MORE__PROP: internalSetHasMore((Boolean) value); break;
			case HINT__PROP: internalSetHint((String) value); break;
		}
	}

	/**
	 * Creates a {@link InstanceListResponse} instance initialized from JSON.
	 *
	 * @param in The source to read from.
	 * @return The deserialized instance.
	 */
	public static InstanceListResponse readInstanceListResponse(JsonReader in) throws IOException {
		InstanceListResponse result = InstanceListResponse.create();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link InstanceListResponse} instance to the given JSON writer.
	 *
	 * @param out The writer to write JSON content to.
	 */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(MODULE__PROP);
		out.value(getModule());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(TOTAL_COUNT__PROP);
		out.value(getTotalCount());
		out.name(LIMIT__PROP);
		out.value(getLimit());
		out.name(OFFSET__PROP);
		out.value(getOffset());
		out.name(INSTANCES__PROP);
		// Instances are written as a JSON array of nested objects in list order, so page order
		// survives a round trip.
		out.beginArray();
		for (InstanceEntry x : getInstances()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(NEXT_CURSOR__PROP);
		out.value(getNextCursor());
		out.name(HAS_MORE__PROP);
		out.value(isHasMore());
		out.name(HINT__PROP);
		out.value(getHint());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case MODULE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setModule(value);
				break;
			}
			case TYPE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setType(value);
				break;
			}
			case TOTAL_COUNT__PROP: {
				// A numeric read, unlike the optional string reads, so a JSON null for this field
				// fails instead of being tolerated.
				int value = in.nextInt();
				setTotalCount(value);
				break;
			}
			case LIMIT__PROP: {
				int value = in.nextInt();
				setLimit(value);
				break;
			}
			case OFFSET__PROP: {
				int value = in.nextInt();
				setOffset(value);
				break;
			}
			case INSTANCES__PROP: {
				// The array is read into a fresh list and applied in one step, so a parse error
				// inside an entry leaves the previous instances untouched.
				List<InstanceEntry> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(InstanceEntry.readInstanceEntry(in));
				}
				in.endArray();
				setInstances(newValue);
				break;
			}
			case NEXT_CURSOR__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setNextCursor(value);
				break;
			}
			case HAS_MORE__PROP: {
				boolean value = in.nextBoolean();
				setHasMore(value);
				break;
			}
			case HINT__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setHint(value);
				break;
			}
			default:
				super.readField(in, field);
		}
	}

}
