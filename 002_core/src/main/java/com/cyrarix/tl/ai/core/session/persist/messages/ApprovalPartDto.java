package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * Serializable record of one tool-call approval: the call's id, name and JSON arguments, the
 * reason shown, the mode, the decision, the user's comment and when it was resolved. Every
 * property is persisted, and none is transient.
 */
public class ApprovalPartDto extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier of this message type. */
	public static final String APPROVAL_PART_DTO__TYPE = "ApprovalPartDto";

	/** @see #getToolCallId() */
	public static final String TOOL_CALL_ID__PROP = "toolCallId";

	/** @see #getToolName() */
	public static final String TOOL_NAME__PROP = "toolName";

	/** @see #getArgsJson() */
	public static final String ARGS_JSON__PROP = "argsJson";

	/** @see #getDisplayReason() */
	public static final String DISPLAY_REASON__PROP = "displayReason";

	/** @see #getMode() */
	public static final String MODE__PROP = "mode";

	/** @see #getDecision() */
	public static final String DECISION__PROP = "decision";

	/** @see #getUserComment() */
	public static final String USER_COMMENT__PROP = "userComment";

	/** @see #getResolvedAt() */
	public static final String RESOLVED_AT__PROP = "resolvedAt";

	/**
	 * Creates a {@link ApprovalPartDto} instance.
	 */
	public static ApprovalPartDto create() {
		return new ApprovalPartDto();
	}

	/**
	 * String properties start as "" rather than null, so a fresh instance always writes string
	 * values. The setters do not check for null, so a value set to null stays null.
	 */
	private String _toolCallId = "";
	private String _toolName = "";
	private String _argsJson = "";
	private String _displayReason = "";
	private String _mode = "";
	private String _decision = "";
	private String _userComment = "";
	/**
	 * Starts at 0 until a resolution time is set. Reading and writing handle it as a plain JSON
	 * long.
	 */
	private long _resolvedAt = 0L;

	/**
	 * Constructor for {@link ApprovalPartDto}.
	 */
	protected ApprovalPartDto() {
		super();
	}

	/**
	 * @see #internalSetToolCallId(String)
	 */
	public final String getToolCallId() {
		return _toolCallId;
	}

	/**
	 * Setter for {@link #getToolCallId()}.
	 *
	 * @see #getToolCallId()
	 */
	public ApprovalPartDto setToolCallId(String value) {
		internalSetToolCallId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolCallId()} without chain call utility.
	 *
	 * @see #setToolCallId(String)
	 * @see #getToolCallId()
	 */
	protected final void internalSetToolCallId(String value) {
		_toolCallId = value;
	}

	/**
	 * @see #internalSetToolName(String)
	 */
	public final String getToolName() {
		return _toolName;
	}

	/**
	 * Setter for {@link #getToolName()}.
	 *
	 * @see #getToolName()
	 */
	public ApprovalPartDto setToolName(String value) {
		internalSetToolName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolName()} without chain call utility.
	 *
	 * @see #setToolName(String)
	 * @see #getToolName()
	 */
	protected final void internalSetToolName(String value) {
		_toolName = value;
	}

	/**
	 * @see #internalSetArgsJson(String)
	 */
	public final String getArgsJson() {
		return _argsJson;
	}

	/**
	 * Setter for {@link #getArgsJson()}.
	 *
	 * @see #getArgsJson()
	 */
	public ApprovalPartDto setArgsJson(String value) {
		internalSetArgsJson(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArgsJson()} without chain call utility.
	 *
	 * @see #setArgsJson(String)
	 * @see #getArgsJson()
	 */
	protected final void internalSetArgsJson(String value) {
		_argsJson = value;
	}

	/**
	 * @see #internalSetDisplayReason(String)
	 */
	public final String getDisplayReason() {
		return _displayReason;
	}

	/**
	 * Setter for {@link #getDisplayReason()}.
	 *
	 * @see #getDisplayReason()
	 */
	public ApprovalPartDto setDisplayReason(String value) {
		internalSetDisplayReason(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDisplayReason()} without chain call utility.
	 *
	 * @see #setDisplayReason(String)
	 * @see #getDisplayReason()
	 */
	protected final void internalSetDisplayReason(String value) {
		_displayReason = value;
	}

	/**
	 * @see #internalSetMode(String)
	 */
	public final String getMode() {
		return _mode;
	}

	/**
	 * Setter for {@link #getMode()}.
	 *
	 * @see #getMode()
	 */
	public ApprovalPartDto setMode(String value) {
		internalSetMode(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMode()} without chain call utility.
	 *
	 * @see #setMode(String)
	 * @see #getMode()
	 */
	protected final void internalSetMode(String value) {
		_mode = value;
	}

	/**
	 * @see #internalSetDecision(String)
	 */
	public final String getDecision() {
		return _decision;
	}

	/**
	 * Setter for {@link #getDecision()}.
	 *
	 * @see #getDecision()
	 */
	public ApprovalPartDto setDecision(String value) {
		internalSetDecision(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDecision()} without chain call utility.
	 *
	 * @see #setDecision(String)
	 * @see #getDecision()
	 */
	protected final void internalSetDecision(String value) {
		_decision = value;
	}

	/**
	 * @see #internalSetUserComment(String)
	 */
	public final String getUserComment() {
		return _userComment;
	}

	/**
	 * Setter for {@link #getUserComment()}.
	 *
	 * @see #getUserComment()
	 */
	public ApprovalPartDto setUserComment(String value) {
		internalSetUserComment(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUserComment()} without chain call utility.
	 *
	 * @see #setUserComment(String)
	 * @see #getUserComment()
	 */
	protected final void internalSetUserComment(String value) {
		_userComment = value;
	}

	/**
	 * @see #internalSetResolvedAt(long)
	 */
	public final long getResolvedAt() {
		return _resolvedAt;
	}

	/**
	 * Setter for {@link #getResolvedAt()}.
	 *
	 * @see #getResolvedAt()
	 */
	public ApprovalPartDto setResolvedAt(long value) {
		internalSetResolvedAt(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResolvedAt()} without chain call utility.
	 *
	 * @see #setResolvedAt(long)
	 * @see #getResolvedAt()
	 */
	protected final void internalSetResolvedAt(long value) {
		_resolvedAt = value;
	}

	@Override
	public String jsonType() {
		return APPROVAL_PART_DTO__TYPE;
	}

	/**
	 * Lists the property names in the same order writeFields emits them. Keep the two in sync when
	 * a property is added, and keep each name identical to the matching *__PROP constant and
	 * switch label.
	 */
	static final java.util.List<String> PROPERTIES =
		java.util.Collections.unmodifiableList(java.util.Arrays.asList(
			"toolCallId",
			"toolName",
			"argsJson",
			"displayReason",
			"mode",
			"decision",
			"userComment",
			"resolvedAt"
		));

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Empty, so every property in PROPERTIES is treated as persistent.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES =
		java.util.Collections.unmodifiableSet(new java.util.HashSet<String>(java.util.Arrays.<String>asList(
		)));

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/**
	 * Reflective read by property name. An unknown name returns null instead of throwing, so
	 * callers cannot tell it apart from a property whose value is null.
	 */
	@Override
	public Object get(String field) {
		switch (field) {
			case "toolCallId": return getToolCallId();
			case "toolName": return getToolName();
			case "argsJson": return getArgsJson();
			case "displayReason": return getDisplayReason();
			case "mode": return getMode();
			case "decision": return getDecision();
			case "userComment": return getUserComment();
			case "resolvedAt": return getResolvedAt();
			// Every listed property is a String or a long, so null here only ever means the name
			// is unknown.
			default: return null;
		}
	}

	/**
	 * Reflective write by property name. An unknown name is silently ignored. The value must
	 * already have the property's runtime type, otherwise the cast throws ClassCastException.
	 */
	@Override
	public void set(String field, Object value) {
		switch (field) {
			case "toolCallId": internalSetToolCallId((String) value); break;
			case "toolName": internalSetToolName((String) value); break;
			case "argsJson": internalSetArgsJson((String) value); break;
			case "displayReason": internalSetDisplayReason((String) value); break;
			case "mode": internalSetMode((String) value); break;
			case "decision": internalSetDecision((String) value); break;
			case "userComment": internalSetUserComment((String) value); break;
			// Unboxes to a long: a null value throws NullPointerException, and an Integer such as
			// 5 fails the Long cast. Pass 5L instead.
			case "resolvedAt": internalSetResolvedAt((Long) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ApprovalPartDto readApprovalPartDto(JsonReader in) throws IOException {
		// Starts from the default values, so a property missing from the JSON keeps "" or 0.
		ApprovalPartDto result = new ApprovalPartDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/**
	 * Always writes all eight properties, including "" and 0 defaults, after whatever the
	 * superclass writes.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name("toolCallId");
		out.value(getToolCallId());
		out.name("toolName");
		out.value(getToolName());
		out.name("argsJson");
		out.value(getArgsJson());
		out.name("displayReason");
		out.value(getDisplayReason());
		out.name("mode");
		out.value(getMode());
		out.name("decision");
		out.value(getDecision());
		out.name("userComment");
		out.value(getUserComment());
		out.name("resolvedAt");
		out.value(getResolvedAt());
	}

	/**
	 * Called once for each JSON property name. Names not handled here go to the superclass, so
	 * unknown input is handled there rather than here.
	 */
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "toolCallId": {
				setToolCallId(JsonUtil.nextStringOptional(in));
				break;
			}
			case "toolName": {
				setToolName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "argsJson": {
				setArgsJson(JsonUtil.nextStringOptional(in));
				break;
			}
			case "displayReason": {
				setDisplayReason(JsonUtil.nextStringOptional(in));
				break;
			}
			case "mode": {
				setMode(JsonUtil.nextStringOptional(in));
				break;
			}
			case "decision": {
				setDecision(JsonUtil.nextStringOptional(in));
				break;
			}
			case "userComment": {
				setUserComment(JsonUtil.nextStringOptional(in));
				break;
			}
			case "resolvedAt": {
				// Read with nextLong, so the stored value must be a JSON number and not a string.
				setResolvedAt(in.nextLong());
				break;
			}
			default: {
				super.readField(in, field);
				break;
			}
		}
	}

}
