package com.cyrarix.tl.ai.core.session.persist.messages;

/**
 * Marker part that the agent delegated work to a sub-agent, referencing the child run and the
 * parent tool call.
 */
public class SubagentPartDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/**
	 * Creates a {@link SubagentPartDto} instance.
	 *
	 */
	public static SubagentPartDto create() {
		return new SubagentPartDto();
	}

	/**
	 * All seven string properties start as the empty string, so a fresh part serializes every key
	 * with "" rather than null.
	 */
	private java.lang.String _subagentId = "";

	private java.lang.String _agentName = "";

	private java.lang.String _task = "";

	/**
	 * Links this part to the tool call that started the sub-agent; nothing here checks that the id
	 * exists.
	 */
	private java.lang.String _parentToolCallId = "";

	/**
	 * Refers to the child run; no check ties it to the sub-agent id or the parent tool call id.
	 */
	private java.lang.String _childRunId = "";

	/**
	 * Free-form string; this class neither checks it against a fixed set of values nor relates it
	 * to the summary.
	 */
	private java.lang.String _status = "";

	private java.lang.String _summary = "";

	/** 
	 * Constructor for {@link SubagentPartDto}.
	 */
	protected SubagentPartDto() {
		super();
	}

	/**
	 * Getter for {@link SubagentPartDto#getSubagentId}.
	 * @return The current value.
	 */
	public final java.lang.String getSubagentId() {
		return _subagentId;
	}

	/**
	 * Setter for {@link SubagentPartDto#getSubagentId}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setSubagentId(java.lang.String value) {
		internalSetSubagentId(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getSubagentId}.
	 */
	protected final void internalSetSubagentId(java.lang.String value) {
		_subagentId = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getAgentName}.
	 * @return The current value.
	 */
	public final java.lang.String getAgentName() {
		return _agentName;
	}

	/**
	 * Setter for {@link SubagentPartDto#getAgentName}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setAgentName(java.lang.String value) {
		internalSetAgentName(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getAgentName}.
	 */
	protected final void internalSetAgentName(java.lang.String value) {
		_agentName = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getTask}.
	 * @return The current value.
	 */
	public final java.lang.String getTask() {
		return _task;
	}

	/**
	 * Setter for {@link SubagentPartDto#getTask}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setTask(java.lang.String value) {
		internalSetTask(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getTask}.
	 */
	protected final void internalSetTask(java.lang.String value) {
		_task = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getParentToolCallId}.
	 * @return The current value.
	 */
	public final java.lang.String getParentToolCallId() {
		return _parentToolCallId;
	}

	/**
	 * Setter for {@link SubagentPartDto#getParentToolCallId}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setParentToolCallId(java.lang.String value) {
		internalSetParentToolCallId(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getParentToolCallId}.
	 */
	protected final void internalSetParentToolCallId(java.lang.String value) {
		_parentToolCallId = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getChildRunId}.
	 * @return The current value.
	 */
	public final java.lang.String getChildRunId() {
		return _childRunId;
	}

	/**
	 * Setter for {@link SubagentPartDto#getChildRunId}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setChildRunId(java.lang.String value) {
		internalSetChildRunId(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getChildRunId}.
	 */
	protected final void internalSetChildRunId(java.lang.String value) {
		_childRunId = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getStatus}.
	 * @return The current value.
	 */
	public final java.lang.String getStatus() {
		return _status;
	}

	/**
	 * Setter for {@link SubagentPartDto#getStatus}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setStatus(java.lang.String value) {
		internalSetStatus(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getStatus}.
	 */
	protected final void internalSetStatus(java.lang.String value) {
		_status = value;
	}

	/**
	 * Getter for {@link SubagentPartDto#getSummary}.
	 * @return The current value.
	 */
	public final java.lang.String getSummary() {
		return _summary;
	}

	/**
	 * Setter for {@link SubagentPartDto#getSummary}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SubagentPartDto setSummary(java.lang.String value) {
		internalSetSummary(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SubagentPartDto#getSummary}.
	 */
	protected final void internalSetSummary(java.lang.String value) {
		_summary = value;
	}

	/** 
	 * The type identifier for {@link SubagentPartDto}.
	 */
	public static final java.lang.String SUBAGENT_PART_DTO__TYPE = "SubagentPartDto";

	/** @see #getSubagentId() */
	public static final java.lang.String SUBAGENT_ID__PROP = "subagentId";

	/** @see #getAgentName() */
	public static final java.lang.String AGENT_NAME__PROP = "agentName";

	/** @see #getTask() */
	public static final java.lang.String TASK__PROP = "task";

	/** @see #getParentToolCallId() */
	public static final java.lang.String PARENT_TOOL_CALL_ID__PROP = "parentToolCallId";

	/** @see #getChildRunId() */
	public static final java.lang.String CHILD_RUN_ID__PROP = "childRunId";

	/** @see #getStatus() */
	public static final java.lang.String STATUS__PROP = "status";

	/** @see #getSummary() */
	public static final java.lang.String SUMMARY__PROP = "summary";

	/**
	 * The order here fixes the order properties are listed through the reflective interface.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		SUBAGENT_ID__PROP,
		AGENT_NAME__PROP,
		TASK__PROP,
		PARENT_TOOL_CALL_ID__PROP,
		CHILD_RUN_ID__PROP,
		STATUS__PROP,
		SUMMARY__PROP
	));

	/**
	 * Empty: no property is skipped on serialization.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		
	)));

	@Override
	public String jsonType() {
		return SUBAGENT_PART_DTO__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/** 
	 * Generic getter for a property by name.
	 * @see #properties()
	 */
	public Object get(String field) {
		switch (field) {
			case SUBAGENT_ID__PROP: return getSubagentId();
			case AGENT_NAME__PROP: return getAgentName();
			case TASK__PROP: return getTask();
			case PARENT_TOOL_CALL_ID__PROP: return getParentToolCallId();
			case CHILD_RUN_ID__PROP: return getChildRunId();
			case STATUS__PROP: return getStatus();
			case SUMMARY__PROP: return getSummary();
		}
		// An unknown property name gives null, the same result as a property whose value was set
		// to null.
		return null;
	}

	/** 
	 * Generic setter for a property by name.
	 * @see #properties()
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		// Unknown names fall through without effect; a value that is not a String causes a
		// ClassCastException.
		switch (field) {
		case SUBAGENT_ID__PROP: internalSetSubagentId((java.lang.String) value); break;
		case AGENT_NAME__PROP: internalSetAgentName((java.lang.String) value); break;
		case TASK__PROP: internalSetTask((java.lang.String) value); break;
		case PARENT_TOOL_CALL_ID__PROP: internalSetParentToolCallId((java.lang.String) value); break;
		case CHILD_RUN_ID__PROP: internalSetChildRunId((java.lang.String) value); break;
		case STATUS__PROP: internalSetStatus((java.lang.String) value); break;
		case SUMMARY__PROP: internalSetSummary((java.lang.String) value); break;
		}
	}

	/** 
	 * Reads a new instance of {@link SubagentPartDto} from the given reader.
	 */
	public static SubagentPartDto readSubagentPartDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		SubagentPartDto result = new SubagentPartDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	/** 
	 * Serializes all values of this {@link SubagentPartDto} instance.
	 */
	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		// Every property is written on every call, with no presence check, so a null set through a
		// setter is written as well.
		out.name(SUBAGENT_ID__PROP);
		out.value(getSubagentId());
		out.name(AGENT_NAME__PROP);
		out.value(getAgentName());
		out.name(TASK__PROP);
		out.value(getTask());
		out.name(PARENT_TOOL_CALL_ID__PROP);
		out.value(getParentToolCallId());
		out.name(CHILD_RUN_ID__PROP);
		out.value(getChildRunId());
		out.name(STATUS__PROP);
		out.value(getStatus());
		out.name(SUMMARY__PROP);
		out.value(getSummary());
	}

	/** 
	 * Parses a JSON structure from the given reader an initializes the corresponding properties in this instance.
	 *
	 * @param in The JSON source to read from.
	 * @param field The field that was read already.
	 */
	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			// Each value is read with the optional-string helper and may therefore become null,
			// replacing the "" default.
			case SUBAGENT_ID__PROP: setSubagentId(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case AGENT_NAME__PROP: setAgentName(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case TASK__PROP: setTask(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case PARENT_TOOL_CALL_ID__PROP: setParentToolCallId(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case CHILD_RUN_ID__PROP: setChildRunId(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case STATUS__PROP: setStatus(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case SUMMARY__PROP: setSummary(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			// Unrecognized fields are passed to the superclass to handle.
			default: super.readField(in, field);
		}
	}

}
