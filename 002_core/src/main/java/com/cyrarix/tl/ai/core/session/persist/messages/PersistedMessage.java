package com.cyrarix.tl.ai.core.session.persist.messages;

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
 * One persisted message. The type string is stored next to five optional payload slots, one per
 * message kind. Nothing here ties the type to which slot is set, or stops several slots being set
 * at once.
 */
public class PersistedMessage extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link PersistedMessage}. */
	public static final String PERSISTED_MESSAGE__TYPE = "PersistedMessage";

	/** Property name of {@link #getId()}. */
	public static final String ID__PROP = "id";

	/** Property name of {@link #getTimestamp()}. */
	public static final String TIMESTAMP__PROP = "timestamp";

	/** Property name of {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name of {@link #getUserData()}. */
	public static final String USER_DATA__PROP = "userData";

	/** Property name of {@link #getAssistantData()}. */
	public static final String ASSISTANT_DATA__PROP = "assistantData";

	/** Property name of {@link #getToolResultData()}. */
	public static final String TOOL_RESULT_DATA__PROP = "toolResultData";

	/** Property name of {@link #getSystemData()}. */
	public static final String SYSTEM_DATA__PROP = "systemData";

	/** Property name of {@link #getMarkerData()}. */
	public static final String MARKER_DATA__PROP = "markerData";

	/**
	 * Creates a {@link PersistedMessage} instance.
	 */
	public static PersistedMessage create() {
		return new PersistedMessage();
	}

	private String _id = "";

	/**
	 * Zero until set. Its unit and epoch are not fixed by this class.
	 */
	private long _timestamp = 0L;

	private String _type = "";

	private UserMessageDto _userData = null;

	private AssistantMessageDto _assistantData = null;

	private ToolResultMessageDto _toolResultData = null;

	private SystemMessageDto _systemData = null;

	private CompactionMarkerDto _markerData = null;

	/**
	 * Constructor for {@link PersistedMessage}.
	 */
	protected PersistedMessage() {
		super();
	}

	/**
	 * Message ID.
	 */
	public final String getId() {
		return _id;
	}

	/**
	 * Sets the {@link #getId()} property.
	 * 
	 * @see #getId()
	 */
	public PersistedMessage setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getId()
	 */
	protected final void internalSetId(String value) {
		this._id = value;
	}

	/**
	 * Message timestamp.
	 */
	public final long getTimestamp() {
		return _timestamp;
	}

	/**
	 * Sets the {@link #getTimestamp()} property.
	 * 
	 * @see #getTimestamp()
	 */
	public PersistedMessage setTimestamp(long value) {
		internalSetTimestamp(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTimestamp()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getTimestamp()
	 */
	protected final void internalSetTimestamp(long value) {
		this._timestamp = value;
	}

	/**
	 * Message type.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * Sets the {@link #getType()} property.
	 * 
	 * @see #getType()
	 */
	public PersistedMessage setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		this._type = value;
	}

	/**
	 * User message data.
	 */
	public final UserMessageDto getUserData() {
		return _userData;
	}

	/**
	 * Sets the {@link #getUserData()} property.
	 * 
	 * @see #getUserData()
	 */
	public PersistedMessage setUserData(UserMessageDto value) {
		internalSetUserData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUserData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getUserData()
	 */
	protected final void internalSetUserData(UserMessageDto value) {
		this._userData = value;
	}

	/**
	 * Checks, whether {@link #getUserData()} has been set to a non-null value.
	 */
	public final boolean hasUserData() {
		return _userData != null;
	}

	/**
	 * Assistant message data.
	 */
	public final AssistantMessageDto getAssistantData() {
		return _assistantData;
	}

	/**
	 * Sets the {@link #getAssistantData()} property.
	 * 
	 * @see #getAssistantData()
	 */
	public PersistedMessage setAssistantData(AssistantMessageDto value) {
		internalSetAssistantData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getAssistantData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getAssistantData()
	 */
	protected final void internalSetAssistantData(AssistantMessageDto value) {
		this._assistantData = value;
	}

	/**
	 * Checks, whether {@link #getAssistantData()} has been set to a non-null value.
	 */
	public final boolean hasAssistantData() {
		return _assistantData != null;
	}

	/**
	 * Tool result message data.
	 */
	public final ToolResultMessageDto getToolResultData() {
		return _toolResultData;
	}

	/**
	 * Sets the {@link #getToolResultData()} property.
	 * 
	 * @see #getToolResultData()
	 */
	public PersistedMessage setToolResultData(ToolResultMessageDto value) {
		internalSetToolResultData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolResultData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getToolResultData()
	 */
	protected final void internalSetToolResultData(ToolResultMessageDto value) {
		this._toolResultData = value;
	}

	/**
	 * Checks, whether {@link #getToolResultData()} has been set to a non-null value.
	 */
	public final boolean hasToolResultData() {
		return _toolResultData != null;
	}

	/**
	 * System message data.
	 */
	public final SystemMessageDto getSystemData() {
		return _systemData;
	}

	/**
	 * Sets the {@link #getSystemData()} property.
	 * 
	 * @see #getSystemData()
	 */
	public PersistedMessage setSystemData(SystemMessageDto value) {
		internalSetSystemData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSystemData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getSystemData()
	 */
	protected final void internalSetSystemData(SystemMessageDto value) {
		this._systemData = value;
	}

	/**
	 * Checks, whether {@link #getSystemData()} has been set to a non-null value.
	 */
	public final boolean hasSystemData() {
		return _systemData != null;
	}

	/**
	 * Compaction marker data.
	 */
	public final CompactionMarkerDto getMarkerData() {
		return _markerData;
	}

	/**
	 * Sets the {@link #getMarkerData()} property.
	 * 
	 * @see #getMarkerData()
	 */
	public PersistedMessage setMarkerData(CompactionMarkerDto value) {
		internalSetMarkerData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMarkerData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getMarkerData()
	 */
	protected final void internalSetMarkerData(CompactionMarkerDto value) {
		this._markerData = value;
	}

	/**
	 * Checks, whether {@link #getMarkerData()} has been set to a non-null value.
	 */
	public final boolean hasMarkerData() {
		return _markerData != null;
	}

	@Override
	public String jsonType() {
		return PERSISTED_MESSAGE__TYPE;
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
			case "id": return getId();
			case "timestamp": return getTimestamp();
			case "type": return getType();
			case "userData": return getUserData();
			case "assistantData": return getAssistantData();
			case "toolResultData": return getToolResultData();
			case "systemData": return getSystemData();
			case "markerData": return getMarkerData();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case "id": internalSetId((String) value); break;
			// Needs a boxed Long. A null value throws NullPointerException on unboxing, and an
			// Integer throws ClassCastException.
			case "timestamp": internalSetTimestamp((Long) value); break;
			case "type": internalSetType((String) value); break;
			case "userData": internalSetUserData((UserMessageDto) value); break;
			case "assistantData": internalSetAssistantData((AssistantMessageDto) value); break;
			case "toolResultData": internalSetToolResultData((ToolResultMessageDto) value); break;
			case "systemData": internalSetSystemData((SystemMessageDto) value); break;
			case "markerData": internalSetMarkerData((CompactionMarkerDto) value); break;
		}
	}

	/**
	 * The order matches writeFields, with the payload slots after the scalar fields.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		ID__PROP,
		TIMESTAMP__PROP,
		TYPE__PROP,
		USER_DATA__PROP,
		ASSISTANT_DATA__PROP,
		TOOL_RESULT_DATA__PROP,
		SYSTEM_DATA__PROP,
		MARKER_DATA__PROP
	));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// Empty set, so no property of this class is transient.
		tmp.addAll(Arrays.<String>asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static PersistedMessage readPersistedMessage(JsonReader in) throws IOException {
		PersistedMessage result = new PersistedMessage();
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

		// The id and type strings are always written, even when empty.
		out.name(ID__PROP);
		out.value(getId());
		out.name(TIMESTAMP__PROP);
		// Written as a JSON number and read back with nextLong, so the full long range
		// round-trips.
		out.value(getTimestamp());
		out.name(TYPE__PROP);
		out.value(getType());

		// Each payload is written only when non-null. Absent keys read back as null, so the
		// has-methods survive a round trip.
		if (hasUserData()) {
			// Write property 'userData'.
			out.name(USER_DATA__PROP);
			getUserData().writeTo(out);
		}

		if (hasAssistantData()) {
			// Write property 'assistantData'.
			out.name(ASSISTANT_DATA__PROP);
			getAssistantData().writeTo(out);
		}

		if (hasToolResultData()) {
			// Write property 'toolResultData'.
			out.name(TOOL_RESULT_DATA__PROP);
			getToolResultData().writeTo(out);
		}

		if (hasSystemData()) {
			// Write property 'systemData'.
			out.name(SYSTEM_DATA__PROP);
			getSystemData().writeTo(out);
		}

		if (hasMarkerData()) {
			// Write property 'markerData'.
			out.name(MARKER_DATA__PROP);
			getMarkerData().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case TIMESTAMP__PROP: {
				// A missing or null timestamp token is not treated as optional here, unlike the
				// string fields.
				setTimestamp(in.nextLong());
				break;
			}
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case USER_DATA__PROP: {
				setUserData(UserMessageDto.readUserMessageDto(in));
				break;
			}
			case ASSISTANT_DATA__PROP: {
				setAssistantData(AssistantMessageDto.readAssistantMessageDto(in));
				break;
			}
			case TOOL_RESULT_DATA__PROP: {
				setToolResultData(ToolResultMessageDto.readToolResultMessageDto(in));
				break;
			}
			case SYSTEM_DATA__PROP: {
				setSystemData(SystemMessageDto.readSystemMessageDto(in));
				break;
			}
			case MARKER_DATA__PROP: {
				setMarkerData(CompactionMarkerDto.readCompactionMarkerDto(in));
				break;
			}
			default: {
				// Keys other than the eight listed are handed to the base class.
				super.readField(in, field);
			}
		}
	}

}
