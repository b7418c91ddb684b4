package com.cyrarix.tl.ai.core.session.persist.messages;

import java.util.List;
import java.util.Set;

/**
 * Data object for one tool call within a message; all eight string fields default to the empty
 * string and the duration defaults to zero.
 */
public class ToolCallPartDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	public static final String TOOL_CALL_PART_DTO__TYPE = "ToolCallPartDto";

	/**
	 * Full factory for new instances.
	 */
	public static ToolCallPartDto create() {
		return new ToolCallPartDto();
	}

	private String _toolName = "";

	/**
	 * Holds the arguments as a JSON text kept inside a string, so on output it is escaped as a
	 * single string value rather than nested as an object.
	 */
	private String _argsJson = "";

	private String _mode = "";

	private String _status = "";

	private String _result = "";

	private String _resultRef = "";

	private String _errorMessage = "";

	private String _denyReason = "";

	/**
	 * A long rather than an int, so its reflective value is a Long, not an Integer.
	 */
	private long _durationMs = 0;

	/**
	 * @see getToolName()
	 */
	public static final String TOOL_NAME__PROP = "toolName";

	/**
	 * @see getArgsJson()
	 */
	public static final String ARGS_JSON__PROP = "argsJson";

	/**
	 * @see getMode()
	 */
	public static final String MODE__PROP = "mode";

	/**
	 * @see getStatus()
	 */
	public static final String STATUS__PROP = "status";

	/**
	 * @see getResult()
	 */
	public static final String RESULT__PROP = "result";

	/**
	 * @see getResultRef()
	 */
	public static final String RESULT_REF__PROP = "resultRef";

	/**
	 * @see getErrorMessage()
	 */
	public static final String ERROR_MESSAGE__PROP = "errorMessage";

	/**
	 * @see getDenyReason()
	 */
	public static final String DENY_REASON__PROP = "denyReason";

	/**
	 * @see getDurationMs()
	 */
	public static final String DURATION_MS__PROP = "durationMs";

	/**
	 * Fixed order of the property names; writeFields emits them in this same order, with the
	 * duration last.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(TOOL_NAME__PROP, ARGS_JSON__PROP, MODE__PROP, STATUS__PROP, RESULT__PROP, RESULT_REF__PROP, ERROR_MESSAGE__PROP, DENY_REASON__PROP, DURATION_MS__PROP));

	/**
	 * Empty, so every property of a tool call is persisted.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());

	/**
	 * Creates a {@link ToolCallPartDto} instance.
	 */
	protected ToolCallPartDto() {
		super();
	}

	/**
	 * Registered tool name.
	 */
	public final String getToolName() {
		return _toolName;
	}

	/**
	 * Setter for {@link #getToolName()}.
	 */
	public ToolCallPartDto setToolName(String value) {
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
	 * JSON-encoded tool arguments.
	 */
	public final String getArgsJson() {
		return _argsJson;
	}

	/**
	 * Setter for {@link #getArgsJson()}.
	 */
	public ToolCallPartDto setArgsJson(String value) {
		internalSetArgsJson(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArgsJson()} without chain call utilities.
	 */
	protected final void internalSetArgsJson(String value) {
		_argsJson = value;
	}

	/**
	 * Mode of the tool call.
	 */
	public final String getMode() {
		return _mode;
	}

	/**
	 * Setter for {@link #getMode()}.
	 */
	public ToolCallPartDto setMode(String value) {
		internalSetMode(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMode()} without chain call utilities.
	 */
	protected final void internalSetMode(String value) {
		_mode = value;
	}

	/**
	 * Status of the tool call.
	 */
	public final String getStatus() {
		return _status;
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	public ToolCallPartDto setStatus(String value) {
		internalSetStatus(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getStatus()} without chain call utilities.
	 */
	protected final void internalSetStatus(String value) {
		_status = value;
	}

	/**
	 * Tool result text.
	 */
	public final String getResult() {
		return _result;
	}

	/**
	 * Setter for {@link #getResult()}.
	 */
	public ToolCallPartDto setResult(String value) {
		internalSetResult(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResult()} without chain call utilities.
	 */
	protected final void internalSetResult(String value) {
		_result = value;
	}

	/**
	 * Reference to the tool result.
	 */
	public final String getResultRef() {
		return _resultRef;
	}

	/**
	 * Setter for {@link #getResultRef()}.
	 */
	public ToolCallPartDto setResultRef(String value) {
		internalSetResultRef(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResultRef()} without chain call utilities.
	 */
	protected final void internalSetResultRef(String value) {
		_resultRef = value;
	}

	/**
	 * Error text of the tool call.
	 */
	public final String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Setter for {@link #getErrorMessage()}.
	 */
	public ToolCallPartDto setErrorMessage(String value) {
		internalSetErrorMessage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getErrorMessage()} without chain call utilities.
	 */
	protected final void internalSetErrorMessage(String value) {
		_errorMessage = value;
	}

	/**
	 * Reason for denying the tool call.
	 */
	public final String getDenyReason() {
		return _denyReason;
	}

	/**
	 * Setter for {@link #getDenyReason()}.
	 */
	public ToolCallPartDto setDenyReason(String value) {
		internalSetDenyReason(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDenyReason()} without chain call utilities.
	 */
	protected final void internalSetDenyReason(String value) {
		_denyReason = value;
	}

	/**
	 * Execution time in ms.
	 */
	public final long getDurationMs() {
		return _durationMs;
	}

	/**
	 * Setter for {@link #getDurationMs()}.
	 */
	public ToolCallPartDto setDurationMs(long value) {
		internalSetDurationMs(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDurationMs()} without chain call utilities.
	 */
	protected final void internalSetDurationMs(long value) {
		_durationMs = value;
	}

	@Override
	public String jsonType() {
		return TOOL_CALL_PART_DTO__TYPE;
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
			case TOOL_NAME__PROP: return getToolName();
			case ARGS_JSON__PROP: return getArgsJson();
			case MODE__PROP: return getMode();
			case STATUS__PROP: return getStatus();
			case RESULT__PROP: return getResult();
			case RESULT_REF__PROP: return getResultRef();
			case ERROR_MESSAGE__PROP: return getErrorMessage();
			case DENY_REASON__PROP: return getDenyReason();
			// The long is autoboxed, so reflective callers receive a Long here and a String for
			// every other known name.
			case DURATION_MS__PROP: return getDurationMs();
		}
		// An unknown field name yields null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TOOL_NAME__PROP: internalSetToolName((String) value); break;
			case ARGS_JSON__PROP: internalSetArgsJson((String) value); break;
			case MODE__PROP: internalSetMode((String) value); break;
			case STATUS__PROP: internalSetStatus((String) value); break;
			case RESULT__PROP: internalSetResult((String) value); break;
			case RESULT_REF__PROP: internalSetResultRef((String) value); break;
			case ERROR_MESSAGE__PROP: internalSetErrorMessage((String) value); break;
			case DENY_REASON__PROP: internalSetDenyReason((String) value); break;
			// Needs a Long: an Integer fails the cast with ClassCastException, and a null fails
			// when it is unboxed to long.
			case DURATION_MS__PROP: internalSetDurationMs((Long) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ToolCallPartDto readToolCallPartDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		ToolCallPartDto result = new ToolCallPartDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link ToolCallPartDto} to the given writer.
	 */
	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		{
			out.name(TOOL_NAME__PROP);
			// Every string field is written even when it is empty, so readers always find all nine
			// names.
			out.value(getToolName());
		}
		{
			out.name(ARGS_JSON__PROP);
			out.value(getArgsJson());
		}
		{
			out.name(MODE__PROP);
			out.value(getMode());
		}
		{
			out.name(STATUS__PROP);
			out.value(getStatus());
		}
		{
			out.name(RESULT__PROP);
			out.value(getResult());
		}
		{
			out.name(RESULT_REF__PROP);
			out.value(getResultRef());
		}
		{
			out.name(ERROR_MESSAGE__PROP);
			out.value(getErrorMessage());
		}
		{
			out.name(DENY_REASON__PROP);
			out.value(getDenyReason());
		}
		{
			out.name(DURATION_MS__PROP);
			out.value(getDurationMs());
		}
	}

	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case TOOL_NAME__PROP: {
				String value;
				// A JSON null is accepted and stored, so after reading any of these string getters
				// may return null despite the empty-string default.
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setToolName(value); 
				break;
			}
			case ARGS_JSON__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setArgsJson(value); 
				break;
			}
			case MODE__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setMode(value); 
				break;
			}
			case STATUS__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setStatus(value); 
				break;
			}
			case RESULT__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setResult(value); 
				break;
			}
			case RESULT_REF__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setResultRef(value); 
				break;
			}
			case ERROR_MESSAGE__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setErrorMessage(value); 
				break;
			}
			case DENY_REASON__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setDenyReason(value); 
				break;
			}
			case DURATION_MS__PROP: {
				long value;
				// nextLong fails on a JSON null, whereas the string fields above accept one.
				value = in.nextLong();
				setDurationMs(value); 
				break;
			}
			default:
				// Unknown field names go to the superclass.
				super.readField(in, field);
				break;
		}
	}

}
