package com.cyrarix.tl.ai.core.session.persist.messages;

/**
 * Persistent state of a chat session.
 */
public class SessionMetadataV2 extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/**
	 * Creates a {@link SessionMetadataV2} instance.
	 *
	 */
	public static SessionMetadataV2 create() {
		return new SessionMetadataV2();
	}

	/**
	 * The list is created once and never replaced; setters copy into it, so references obtained
	 * from the getter stay live across later sets.
	 */
	private final java.util.List<java.lang.String> _approvedTools = new java.util.ArrayList<>();

	private TokenUsageDto _cumulativeUsage = null;

	/**
	 * Starts as the empty string rather than null, so a fresh instance writes "lastModel": ""
	 * instead of a JSON null.
	 */
	private java.lang.String _lastModel = "";

	private java.lang.String _approvalMode = "";

	/** 
	 * Constructor for {@link SessionMetadataV2}.
	 */
	protected SessionMetadataV2() {
		super();
	}

	/**
	 * Getter for {@link SessionMetadataV2#getApprovedTools}.
	 * @return The current value.
	 */
	public final java.util.List<java.lang.String> getApprovedTools() {
		// Returns the live backing list, not a copy; changes made through it show up in this
		// object and in the next write.
		return _approvedTools;
	}

	/**
	 * Setter for {@link SessionMetadataV2#getApprovedTools}.
	 *
	 * @param value The new property value. Must not be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SessionMetadataV2 setApprovedTools(java.util.List<? extends java.lang.String> value) {
		internalSetApprovedTools(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SessionMetadataV2#getApprovedTools}.
	 */
	protected final void internalSetApprovedTools(java.util.List<? extends java.lang.String> value) {
		// Clearing before adding makes a set replace the contents instead of appending. Passing
		// this object's own list would empty it first and leave it empty.
		_approvedTools.clear();
		// A null value fails here with an exception only after the clear, leaving the list empty.
		_approvedTools.addAll(value);
	}

	/**
	 * Appends elements to {@link #getApprovedTools()}.
	 *
	 * @param value The value to append.
	 * @return This instance, for call chaining.
	 */
	public SessionMetadataV2 addApprovedTool(java.lang.String value) {
		internalAddApprovedTool(value);
		return this;
	}

	/** 
	 * Internal adder for {@link SessionMetadataV2#getApprovedTools}.
	 */
	protected final void internalAddApprovedTool(java.lang.String value) {
		_approvedTools.add(value);
	}

	/** 
	 * Removes elements from {@link #getApprovedTools()}.
	 *
	 * @param value The value to remove.
	 */
	public final void removeApprovedTool(java.lang.String value) {
		// Removes only the first equal entry; duplicates added earlier stay in the list.
		_approvedTools.remove(value);
	}

	/**
	 * Getter for {@link SessionMetadataV2#getCumulativeUsage}.
	 * @return The current value.
	 */
	public final TokenUsageDto getCumulativeUsage() {
		return _cumulativeUsage;
	}

	/**
	 * Setter for {@link SessionMetadataV2#getCumulativeUsage}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SessionMetadataV2 setCumulativeUsage(TokenUsageDto value) {
		internalSetCumulativeUsage(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SessionMetadataV2#getCumulativeUsage}.
	 */
	protected final void internalSetCumulativeUsage(TokenUsageDto value) {
		_cumulativeUsage = value;
	}

	/** 
	 * Test for {@link #getCumulativeUsage()} to be present.
	 *
	 * @see #getCumulativeUsage()
	 */
	public final boolean hasCumulativeUsage() {
		return _cumulativeUsage != null;
	}

	/**
	 * Getter for {@link SessionMetadataV2#getLastModel}.
	 * @return The current value.
	 */
	public final java.lang.String getLastModel() {
		return _lastModel;
	}

	/**
	 * Setter for {@link SessionMetadataV2#getLastModel}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SessionMetadataV2 setLastModel(java.lang.String value) {
		internalSetLastModel(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SessionMetadataV2#getLastModel}.
	 */
	protected final void internalSetLastModel(java.lang.String value) {
		_lastModel = value;
	}

	/**
	 * Getter for {@link SessionMetadataV2#getApprovalMode}.
	 * @return The current value.
	 */
	public final java.lang.String getApprovalMode() {
		return _approvalMode;
	}

	/**
	 * Setter for {@link SessionMetadataV2#getApprovalMode}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SessionMetadataV2 setApprovalMode(java.lang.String value) {
		internalSetApprovalMode(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SessionMetadataV2#getApprovalMode}.
	 */
	protected final void internalSetApprovalMode(java.lang.String value) {
		_approvalMode = value;
	}

	/** 
	 * The type identifier for {@link SessionMetadataV2}.
	 */
	public static final java.lang.String SESSION_METADATA_V_2__TYPE = "SessionMetadataV2";

	/** @see #getApprovedTools() */
	public static final java.lang.String APPROVED_TOOLS__PROP = "approvedTools";

	/** @see #getCumulativeUsage() */
	public static final java.lang.String CUMULATIVE_USAGE__PROP = "cumulativeUsage";

	/** @see #getLastModel() */
	public static final java.lang.String LAST_MODEL__PROP = "lastModel";

	/** @see #getApprovalMode() */
	public static final java.lang.String APPROVAL_MODE__PROP = "approvalMode";

	/**
	 * The order of this list is the order properties are reported by the reflective interface.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		APPROVED_TOOLS__PROP,
		CUMULATIVE_USAGE__PROP,
		LAST_MODEL__PROP,
		APPROVAL_MODE__PROP
	));

	/**
	 * Empty: every property is written on serialization.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		
	)));

	@Override
	public String jsonType() {
		return SESSION_METADATA_V_2__TYPE;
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
			case APPROVED_TOOLS__PROP: return getApprovedTools();
			case CUMULATIVE_USAGE__PROP: return getCumulativeUsage();
			case LAST_MODEL__PROP: return getLastModel();
			case APPROVAL_MODE__PROP: return getApprovalMode();
		}
		// Unknown property names yield null, which cannot be told apart from a null cumulative
		// usage.
		return null;
	}

	/** 
	 * Generic setter for a property by name.
	 * @see #properties()
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		// Unknown property names are silently ignored.
		switch (field) {
		// The value is converted to a list of strings before being copied into the backing list.
		case APPROVED_TOOLS__PROP: internalSetApprovedTools(de.haumacher.msgbuf.util.Conversions.asList(String.class, (Object) value)); break;
		case CUMULATIVE_USAGE__PROP: internalSetCumulativeUsage((TokenUsageDto) value); break;
		case LAST_MODEL__PROP: internalSetLastModel((java.lang.String) value); break;
		case APPROVAL_MODE__PROP: internalSetApprovalMode((java.lang.String) value); break;
		}
	}

	/** 
	 * Reads a new instance of {@link SessionMetadataV2} from the given reader.
	 */
	public static SessionMetadataV2 readSessionMetadataV2(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		SessionMetadataV2 result = new SessionMetadataV2();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	/** 
	 * Serializes all values of this {@link SessionMetadataV2} instance.
	 */
	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		out.name(APPROVED_TOOLS__PROP);
		out.beginArray();
		for (java.lang.String x : getApprovedTools()) {
			out.value(x);
		}
		out.endArray();
		// Cumulative usage is the only property left out of the output when absent; a null last
		// model or approval mode is still written by name.
		if (hasCumulativeUsage()) {
			out.name(CUMULATIVE_USAGE__PROP);
			getCumulativeUsage().writeTo(out);
		}
		out.name(LAST_MODEL__PROP);
		out.value(getLastModel());
		out.name(APPROVAL_MODE__PROP);
		out.value(getApprovalMode());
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
			case APPROVED_TOOLS__PROP: {
				java.util.List<java.lang.String> newValue = new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Entries are read with the optional-string helper, so null elements may end
					// up in the list.
					newValue.add(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setApprovedTools(newValue);
				break;
			}
			// Reading replaces any usage object set before, rather than merging token counts into
			// it.
			case CUMULATIVE_USAGE__PROP: setCumulativeUsage(TokenUsageDto.readTokenUsageDto(in)); break;
			case LAST_MODEL__PROP: setLastModel(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case APPROVAL_MODE__PROP: setApprovalMode(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			// Names not handled here go to the superclass, which decides what happens to unknown
			// fields.
			default: super.readField(in, field);
		}
	}

}
