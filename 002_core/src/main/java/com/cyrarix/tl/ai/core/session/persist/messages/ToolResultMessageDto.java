/*
 * Persists the result of one tool call: the call's identifier and tool name as strings, plus an
 * optional nested ToolStateDto that holds the payload. It converts to and from JSON through the
 * msgbuf data-object base. Instances come from create() or readToolResultMessageDto, and the
 * setters return this for chaining. The two strings start empty, but the state starts null.
 * hasState() decides whether state is written, and the nested object is read and written by
 * ToolStateDto's own methods.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

import java.util.List;
import java.util.Set;

public class ToolResultMessageDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	public static final String TOOL_RESULT_MESSAGE_DTO__TYPE = "ToolResultMessageDto";

	/**
	 * Full factory for new instances.
	 */
	public static ToolResultMessageDto create() {
		return new ToolResultMessageDto();
	}

	/**
	 * The string fields start empty, while _state starts null, so getState() can return null until
	 * a state is set or read.
	 */
	private String _toolCallId = "";

	private String _toolName = "";

	private ToolStateDto _state = null;

	/**
	 * @see getToolCallId()
	 */
	public static final String TOOL_CALL_ID__PROP = "toolCallId";

	/**
	 * @see getToolName()
	 */
	public static final String TOOL_NAME__PROP = "toolName";

	/**
	 * @see getState()
	 */
	public static final String STATE__PROP = "state";

	/**
	 * writeFields follows this order but leaves out state when it is null.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(TOOL_CALL_ID__PROP, TOOL_NAME__PROP, STATE__PROP));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());

	/**
	 * Creates a {@link ToolResultMessageDto} instance.
	 */
	protected ToolResultMessageDto() {
		super();
	}

	/**
	 * Tool-call identifier.
	 */
	public final String getToolCallId() {
		return _toolCallId;
	}

	/**
	 * Setter for {@link #getToolCallId()}.
	 */
	public ToolResultMessageDto setToolCallId(String value) {
		internalSetToolCallId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolCallId()} without chain call utilities.
	 */
	protected final void internalSetToolCallId(String value) {
		_toolCallId = value;
	}

	/**
	 * Tool name.
	 */
	public final String getToolName() {
		return _toolName;
	}

	/**
	 * Setter for {@link #getToolName()}.
	 */
	public ToolResultMessageDto setToolName(String value) {
		internalSetToolName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolName()} without chain call utilities.
	 */
	protected final void internalSetToolName(String value) {
		_toolName = value;
	}

	/**
	 * Tool result payload.
	 */
	public final ToolStateDto getState() {
		return _state;
	}

	/**
	 * Setter for {@link #getState()}.
	 */
	public ToolResultMessageDto setState(ToolStateDto value) {
		internalSetState(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getState()} without chain call utilities.
	 */
	protected final void internalSetState(ToolStateDto value) {
		_state = value;
	}

	/**
	 * Checks, whether {@link #getState()} has been set to a non-null value.
	 */
	public final boolean hasState() {
		// Only tests for null, so an empty ToolStateDto counts as set.
		return _state != null;
	}

	@Override
	public String jsonType() {
		return TOOL_RESULT_MESSAGE_DTO__TYPE;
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
			case TOOL_CALL_ID__PROP: return getToolCallId();
			case TOOL_NAME__PROP: return getToolName();
			// Returns the nested object itself, or null when no state is set.
			case STATE__PROP: return getState();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TOOL_CALL_ID__PROP: internalSetToolCallId((String) value); break;
			case TOOL_NAME__PROP: internalSetToolName((String) value); break;
			// A value that is not a ToolStateDto throws ClassCastException; null clears the state,
			// after which hasState() is false.
			case STATE__PROP: internalSetState((ToolStateDto) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ToolResultMessageDto readToolResultMessageDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		ToolResultMessageDto result = new ToolResultMessageDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link ToolResultMessageDto} to the given writer.
	 */
	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		{
			out.name(TOOL_CALL_ID__PROP);
			out.value(getToolCallId());
		}
		{
			out.name(TOOL_NAME__PROP);
			out.value(getToolName());
		}
		// State is written only when present. For example, a message with toolCallId "c1",
		// toolName "read" and no state yields just those two properties after the superclass
		// fields, and reading that back leaves state null.
		if (hasState()) {
			out.name(STATE__PROP);
			// The nested object writes itself as the value of the state name through its own
			// writeTo.
			getState().writeTo(out);
		}
	}

	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case TOOL_CALL_ID__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setToolCallId(value); 
				break;
			}
			case TOOL_NAME__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setToolName(value); 
				break;
			}
			case STATE__PROP: {
				ToolStateDto value;
				// Parsing of the nested object is left to ToolStateDto, so its JSON shape is
				// defined there.
				value = ToolStateDto.readToolStateDto(in);
				setState(value); 
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
