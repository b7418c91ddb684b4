package com.cyrarix.tl.ai.core.session.persist.messages;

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
 * A sub-agent conversation for a delegation.
 * 
 * <p>
 * Stores the child session's parts and metadata.
 * </p>
 */
public class DelegationPartDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the delegation part DTO type. */
	public static final String DELEGATION_PART_DTO__TYPE = "DelegationPartDto";

	/** Identifier for the {@link #getFromAgent()} property. */
	public static final String FROM_AGENT__PROP = "fromAgent";

	/** Identifier for the {@link #getToAgent()} property. */
	public static final String TO_AGENT__PROP = "toAgent";

	/** Identifier for the {@link #getInputSummary()} property. */
	public static final String INPUT_SUMMARY__PROP = "inputSummary";

	/** Identifier for the {@link #getResultSummary()} property. */
	public static final String RESULT_SUMMARY__PROP = "resultSummary";

	/** Identifier for the {@link #getChildSessionId()} property. */
	public static final String CHILD_SESSION_ID__PROP = "childSessionId";

	/** Identifier for the {@link #getDurationMs()} property. */
	public static final String DURATION_MS__PROP = "durationMs";

	/** Identifier for the {@link #getChildParts()} property. */
	public static final String CHILD_PARTS__PROP = "childParts";

	/** Identifier for the {@link #getTurnsUsed()} property. */
	public static final String TURNS_USED__PROP = "turnsUsed";

	/** Identifier for the {@link #getTotalUsage()} property. */
	public static final String TOTAL_USAGE__PROP = "totalUsage";

	/** Identifier for the {@link #getStopReason()} property. */
	public static final String STOP_REASON__PROP = "stopReason";

	/** Identifier for the {@link #getParentToolCallId()} property. */
	public static final String PARENT_TOOL_CALL_ID__PROP = "parentToolCallId";

	/**
	 * Defaults to the empty string rather than null, so a fresh instance writes "" for this
	 * property.
	 */
	private String _fromAgent = "";

	private String _toAgent = "";

	private String _inputSummary = "";

	private String _resultSummary = "";

	private String _childSessionId = "";

	private long _durationMs = 0L;

	/**
	 * Final and never replaced: setters clear and refill this list, so a reference from
	 * getChildParts() stays live across later setChildParts calls.
	 */
	private final java.util.List<PersistedPart> _childParts = new ArrayList<>();

	private int _turnsUsed = 0;

	/**
	 * The only nullable property here; null means absent, and writeFields then omits the key
	 * entirely instead of writing a JSON null.
	 */
	private TokenUsageDto _totalUsage = null;

	private String _stopReason = "";

	private String _parentToolCallId = "";

	static final List<String> PROPERTIES;

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		// The order of this list is the reflective property order; it need not match the order
		// writeFields emits.
		List<String> local = Arrays.asList(new String[] { FROM_AGENT__PROP, TO_AGENT__PROP, INPUT_SUMMARY__PROP,
			RESULT_SUMMARY__PROP, CHILD_SESSION_ID__PROP, DURATION_MS__PROP, CHILD_PARTS__PROP, TURNS_USED__PROP,
			TOTAL_USAGE__PROP, STOP_REASON__PROP, PARENT_TOOL_CALL_ID__PROP });
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		// No property of this type is transient, so the set is always empty.
		tmp.addAll(Arrays.asList(new String[0]));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Creates a {@link DelegationPartDto} instance.
	 */
	protected DelegationPartDto() {
		// Implementation note: Do not remove this empty constructor, as it is used by reflective 
		// instantiation as a super-constructor.
	}

	/**
	 * The agent name that initiated the delegation.
	 */
	public final String getFromAgent() {
		return _fromAgent;
	}

	/**
	 * @see #getFromAgent()
	 */
	public DelegationPartDto setFromAgent(String value) {
		internalSetFromAgent(value);
		return this;
	}

	protected final void internalSetFromAgent(String value) {
		_fromAgent = value;
	}

	/**
	 * The agent name being delegated to.
	 */
	public final String getToAgent() {
		return _toAgent;
	}

	/**
	 * @see #getToAgent()
	 */
	public DelegationPartDto setToAgent(String value) {
		internalSetToAgent(value);
		return this;
	}

	protected final void internalSetToAgent(String value) {
		_toAgent = value;
	}

	/**
	 * Brief description of the delegation input.
	 */
	public final String getInputSummary() {
		return _inputSummary;
	}

	/**
	 * @see #getInputSummary()
	 */
	public DelegationPartDto setInputSummary(String value) {
		internalSetInputSummary(value);
		return this;
	}

	protected final void internalSetInputSummary(String value) {
		_inputSummary = value;
	}

	/**
	 * Brief summary of the delegation result.
	 */
	public final String getResultSummary() {
		return _resultSummary;
	}

	/**
	 * @see #getResultSummary()
	 */
	public DelegationPartDto setResultSummary(String value) {
		internalSetResultSummary(value);
		return this;
	}

	protected final void internalSetResultSummary(String value) {
		_resultSummary = value;
	}

	/**
	 * The child session ID.
	 */
	public final String getChildSessionId() {
		return _childSessionId;
	}

	/**
	 * @see #getChildSessionId()
	 */
	public DelegationPartDto setChildSessionId(String value) {
		internalSetChildSessionId(value);
		return this;
	}

	protected final void internalSetChildSessionId(String value) {
		_childSessionId = value;
	}

	/**
	 * Duration of the delegation in milliseconds.
	 */
	public final long getDurationMs() {
		return _durationMs;
	}

	/**
	 * @see #getDurationMs()
	 */
	public DelegationPartDto setDurationMs(long value) {
		internalSetDurationMs(value);
		return this;
	}

	protected final void internalSetDurationMs(long value) {
		_durationMs = value;
	}

	/**
	 * The child agent's conversation parts.
	 */
	public final List<PersistedPart> getChildParts() {
		// Returns the live backing list, not a copy; changes made through it change this object
		// and what it serializes.
		return _childParts;
	}

	/**
	 * @see #getChildParts()
	 */
	public DelegationPartDto setChildParts(List<? extends PersistedPart> value) {
		internalSetChildParts(value);
		return this;
	}

	/**
	 * Rejects null explicitly; an empty list is the way to say there are no child parts.
	 */
	protected final void internalSetChildParts(List<? extends PersistedPart> value) {
		if (value == null)
			throw new IllegalArgumentException("Property 'childParts' cannot be null.");
		// Clearing first makes this a full replacement; passing getChildParts() itself would clear
		// the source before copying and leave the list empty.
		_childParts.clear();
		_childParts.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getChildParts()} list.
	 */
	public DelegationPartDto addChildPart(PersistedPart value) {
		internalAddChildPart(value);
		return this;
	}

	protected final void internalAddChildPart(PersistedPart value) {
		// No null check here, unlike the bulk setter; a null element would later fail in
		// writeFields when writeTo is called on it.
		_childParts.add(value);
	}

	/**
	 * Removes a value from the {@link #getChildParts()} list.
	 */
	public final void removeChildPart(PersistedPart value) {
		// Removes only the first matching element, compared by equals; nothing happens if the
		// value is absent.
		_childParts.remove(value);
	}

	/**
	 * Number of turns used by the delegation.
	 */
	public final int getTurnsUsed() {
		return _turnsUsed;
	}

	/**
	 * @see #getTurnsUsed()
	 */
	public DelegationPartDto setTurnsUsed(int value) {
		internalSetTurnsUsed(value);
		return this;
	}

	protected final void internalSetTurnsUsed(int value) {
		_turnsUsed = value;
	}

	/**
	 * Total token usage for the delegation.
	 */
	public final TokenUsageDto getTotalUsage() {
		return _totalUsage;
	}

	/**
	 * @see #getTotalUsage()
	 */
	public DelegationPartDto setTotalUsage(TokenUsageDto value) {
		internalSetTotalUsage(value);
		return this;
	}

	protected final void internalSetTotalUsage(TokenUsageDto value) {
		_totalUsage = value;
	}

	/**
	 * Checks, whether {@link #getTotalUsage()} has a value.
	 */
	public final boolean hasTotalUsage() {
		return _totalUsage != null;
	}

	/**
	 * The reason the delegation stopped.
	 */
	public final String getStopReason() {
		return _stopReason;
	}

	/**
	 * @see #getStopReason()
	 */
	public DelegationPartDto setStopReason(String value) {
		internalSetStopReason(value);
		return this;
	}

	protected final void internalSetStopReason(String value) {
		_stopReason = value;
	}

	/**
	 * The parent tool call part ID that initiated this delegation.
	 */
	public final String getParentToolCallId() {
		return _parentToolCallId;
	}

	/**
	 * @see #getParentToolCallId()
	 */
	public DelegationPartDto setParentToolCallId(String value) {
		internalSetParentToolCallId(value);
		return this;
	}

	protected final void internalSetParentToolCallId(String value) {
		_parentToolCallId = value;
	}

	@Override
	public String jsonType() {
		return DELEGATION_PART_DTO__TYPE;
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
			case FROM_AGENT__PROP: return getFromAgent();
			case TO_AGENT__PROP: return getToAgent();
			case INPUT_SUMMARY__PROP: return getInputSummary();
			case RESULT_SUMMARY__PROP: return getResultSummary();
			case CHILD_SESSION_ID__PROP: return getChildSessionId();
			case DURATION_MS__PROP: return getDurationMs();
			case CHILD_PARTS__PROP: return getChildParts();
			case TURNS_USED__PROP: return getTurnsUsed();
			case TOTAL_USAGE__PROP: return getTotalUsage();
			case STOP_REASON__PROP: return getStopReason();
			case PARENT_TOOL_CALL_ID__PROP: return getParentToolCallId();
			// Unknown property names yield null rather than an exception; null is also the
			// legitimate value of an unset totalUsage.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown property names are ignored silently.
		switch (field) {
			case FROM_AGENT__PROP: internalSetFromAgent((String) value); break;
			case TO_AGENT__PROP: internalSetToAgent((String) value); break;
			case INPUT_SUMMARY__PROP: internalSetInputSummary((String) value); break;
			case RESULT_SUMMARY__PROP: internalSetResultSummary((String) value); break;
			case CHILD_SESSION_ID__PROP: internalSetChildSessionId((String) value); break;
			// Requires a boxed Long; an Integer or null value fails with a ClassCastException or
			// NullPointerException on unboxing.
			case DURATION_MS__PROP: internalSetDurationMs((Long) value); break;
			// Conversions.asList adapts the raw value to a PersistedPart list; if it yields null,
			// internalSetChildParts throws.
			case CHILD_PARTS__PROP: internalSetChildParts(Conversions.asList(PersistedPart.class, value)); break;
			// Requires a boxed Integer; other numeric types or null fail on the cast or unboxing.
			case TURNS_USED__PROP: internalSetTurnsUsed((Integer) value); break;
			case TOTAL_USAGE__PROP: internalSetTotalUsage((TokenUsageDto) value); break;
			case STOP_REASON__PROP: internalSetStopReason((String) value); break;
			case PARENT_TOOL_CALL_ID__PROP: internalSetParentToolCallId((String) value); break;
		}
	}

	/** @see #readDelegationPartDto(JsonReader) */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(FROM_AGENT__PROP);
		out.value(getFromAgent());
		out.name(TO_AGENT__PROP);
		out.value(getToAgent());
		out.name(INPUT_SUMMARY__PROP);
		out.value(getInputSummary());
		out.name(RESULT_SUMMARY__PROP);
		out.value(getResultSummary());
		out.name(CHILD_SESSION_ID__PROP);
		out.value(getChildSessionId());
		out.name(DURATION_MS__PROP);
		out.value(getDurationMs());
		out.name(CHILD_PARTS__PROP);
		out.beginArray();
		for (PersistedPart x : getChildParts()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(TURNS_USED__PROP);
		out.value(getTurnsUsed());
		// Skipping the key when null keeps the reader from having to parse a JSON null through
		// readTokenUsageDto.
		if (hasTotalUsage()) {
			out.name(TOTAL_USAGE__PROP);
			getTotalUsage().writeTo(out);
		}
		out.name(STOP_REASON__PROP);
		out.value(getStopReason());
		out.name(PARENT_TOOL_CALL_ID__PROP);
		out.value(getParentToolCallId());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case FROM_AGENT__PROP: {
				setFromAgent(JsonUtil.nextStringOptional(in));
				break;
			}
			case TO_AGENT__PROP: {
				setToAgent(JsonUtil.nextStringOptional(in));
				break;
			}
			case INPUT_SUMMARY__PROP: {
				setInputSummary(JsonUtil.nextStringOptional(in));
				break;
			}
			case RESULT_SUMMARY__PROP: {
				setResultSummary(JsonUtil.nextStringOptional(in));
				break;
			}
			case CHILD_SESSION_ID__PROP: {
				setChildSessionId(JsonUtil.nextStringOptional(in));
				break;
			}
			case DURATION_MS__PROP: {
				// nextLong fails on a JSON null or non-numeric token; only the string properties
				// tolerate null via nextStringOptional.
				setDurationMs(in.nextLong());
				break;
			}
			case CHILD_PARTS__PROP: {
				// Elements are collected into a fresh list and applied in one setChildParts call,
				// so the old content is replaced, not appended to.
				List<PersistedPart> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Each element is parsed as a PersistedPart and must match the form
					// PersistedPart.writeTo produces in writeFields.
					newValue.add(PersistedPart.readPersistedPart(in));
				}
				in.endArray();
				setChildParts(newValue);
				break;
			}
			case TURNS_USED__PROP: {
				setTurnsUsed(in.nextInt());
				break;
			}
			case TOTAL_USAGE__PROP: {
				// Expects a JSON object; writeFields never writes null here, so input produced by
				// this class always parses.
				setTotalUsage(TokenUsageDto.readTokenUsageDto(in));
				break;
			}
			case STOP_REASON__PROP: {
				setStopReason(JsonUtil.nextStringOptional(in));
				break;
			}
			case PARENT_TOOL_CALL_ID__PROP: {
				setParentToolCallId(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Unrecognized keys go to the superclass, which decides whether they are skipped
				// or rejected.
				super.readField(in, field);
		}
	}


	/** Creates a {@link DelegationPartDto} instance from JSON data in the given reader. */
	public static DelegationPartDto readDelegationPartDto(JsonReader in) throws IOException {
		// Starts from the defaults, so any property missing in the JSON keeps its default value:
		// "" for strings, 0 for numbers, empty list, null usage.
		DelegationPartDto result = new DelegationPartDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Creates a {@link DelegationPartDto} instance.
	 */
	public static DelegationPartDto create() {
		return new DelegationPartDto();
	}

}
