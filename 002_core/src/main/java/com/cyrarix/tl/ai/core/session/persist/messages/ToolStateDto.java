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
 * Persisted execution record of a single tool call.
 * <p>
 * Stores the tool kind, raw JSON arguments, timing, results, and error of the call. Successful results are
 * carried in {@link #getContent()}, failures in {@link #getError()}.
 * </p>
 */
public class ToolStateDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifies the type of {@link ToolStateDto} in JSON. See {@link ToolStateDto#jsonType()}. */
	public static final String TOOL_STATE_DTO__TYPE = "ToolStateDto";

	/** Property name of {@link #getKind()}. */
	public static final String KIND__PROP = "kind";

	/** Property name of {@link #getArguments()}. */
	public static final String ARGUMENTS__PROP = "arguments";

	/** Property name of {@link #getStartTime()}. */
	public static final String START_TIME__PROP = "startTime";

	/** Property name of {@link #getEndTime()}. */
	public static final String END_TIME__PROP = "endTime";

	/** Property name of {@link #getResult()}. */
	public static final String RESULT__PROP = "result";

	/** Property name of {@link #isCompacted()}. */
	public static final String COMPACTED__PROP = "compacted";

	/** Property name of {@link #getSummary()}. */
	public static final String SUMMARY__PROP = "summary";

	/** Property name of {@link #getTruncationHint()}. */
	public static final String TRUNCATION_HINT__PROP = "truncationHint";

	/** Property name of {@link #getContent()}. */
	public static final String CONTENT__PROP = "content";

	/** Property name of {@link #getError()}. */
	public static final String ERROR__PROP = "error";

	/** Property name of {@link #isSynthetic()}. */
	public static final String SYNTHETIC__PROP = "synthetic";


	/**
	 * String properties start as empty strings rather than null, so a freshly created instance
	 * serializes every field with a value.
	 */
	private String _kind = "";

	private String _arguments = "";

	/**
	 * Zero is also what an unset start time reads as; nothing here distinguishes "not recorded"
	 * from an actual zero timestamp.
	 */
	private long _startTime = 0L;

	/**
	 * Zero marks a call that has not completed, so a finished call must be given a nonzero end
	 * time to be told apart from a pending one.
	 */
	private long _endTime = 0L;

	private String _result = "";

	private boolean _compacted = false;

	private String _summary = "";

	/**
	 * Zero is the default and is written like any other value, so readers cannot tell an absent
	 * hint from a hint of zero.
	 */
	private int _truncationHint = 0;

	/**
	 * The list object is final and never replaced; setters copy into it, so a reference obtained
	 * from getContent() stays live across setContent calls.
	 */
	private final List<PersistedContent> _content = new ArrayList<>();

	private String _error = "";

	private boolean _synthetic = false;

	/**
	 * Creates a {@link ToolStateDto} instance.
	 */
	public static ToolStateDto create() {
		return new ToolStateDto();
	}

	/**
	 * Creates a new {@link ToolStateDto}.
	 */
	protected ToolStateDto() {
		super();
	}

	/**
	 * The internal tool kind identifier.
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * The internal tool kind identifier.
	 */
	public ToolStateDto setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getKind()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setKind(String)
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * Serialized arguments in JSON format.
	 */
	public final String getArguments() {
		return _arguments;
	}

	/**
	 * Serialized arguments in JSON format.
	 */
	public ToolStateDto setArguments(String value) {
		internalSetArguments(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArguments()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setArguments(String)
	 */
	protected final void internalSetArguments(String value) {
		_arguments = value;
	}

	/**
	 * When the tool call started.
	 */
	public final long getStartTime() {
		return _startTime;
	}

	/**
	 * When the tool call started.
	 */
	public ToolStateDto setStartTime(long value) {
		internalSetStartTime(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getStartTime()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setStartTime(long)
	 */
	protected final void internalSetStartTime(long value) {
		_startTime = value;
	}

	/**
	 * When the tool call completed (0 if still pending).
	 */
	public final long getEndTime() {
		return _endTime;
	}

	/**
	 * When the tool call completed (0 if still pending).
	 */
	public ToolStateDto setEndTime(long value) {
		internalSetEndTime(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getEndTime()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setEndTime(long)
	 */
	protected final void internalSetEndTime(long value) {
		_endTime = value;
	}

	/**
	 * A brief summary of the tool result, as an alternative to the full {@link #getContent() content}.
	 */
	public final String getResult() {
		return _result;
	}

	/**
	 * A brief summary of the tool result, as an alternative to the full {@link #getContent() content}.
	 */
	public ToolStateDto setResult(String value) {
		internalSetResult(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResult()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setResult(String)
	 */
	protected final void internalSetResult(String value) {
		_result = value;
	}

	/**
	 * Whether this tool call has been compacted into a summary.
	 */
	public final boolean isCompacted() {
		return _compacted;
	}

	/**
	 * Whether this tool call has been compacted into a summary.
	 */
	public ToolStateDto setCompacted(boolean value) {
		internalSetCompacted(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isCompacted()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setCompacted(boolean)
	 */
	protected final void internalSetCompacted(boolean value) {
		_compacted = value;
	}

	/**
	 * The compaction summary, stored separately from {@link #getResult() result}.
	 */
	public final String getSummary() {
		return _summary;
	}

	/**
	 * The compaction summary, stored separately from {@link #getResult() result}.
	 */
	public ToolStateDto setSummary(String value) {
		internalSetSummary(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSummary()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setSummary(String)
	 */
	protected final void internalSetSummary(String value) {
		_summary = value;
	}

	/**
	 * Estimated token count for truncated tool results in the LLM history.
	 */
	public final int getTruncationHint() {
		return _truncationHint;
	}

	/**
	 * Estimated token count for truncated tool results in the LLM history.
	 */
	public ToolStateDto setTruncationHint(int value) {
		internalSetTruncationHint(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTruncationHint()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setTruncationHint(int)
	 */
	protected final void internalSetTruncationHint(int value) {
		_truncationHint = value;
	}

	/**
	 * The tool result content (text and/or images). Empty when the tool produced no output or when only an error occurred.
	 */
	public final List<PersistedContent> getContent() {
		return _content;
	}

	/**
	 * The tool result content (text and/or images). Empty when the tool produced no output or when only an error occurred.
	 */
	public ToolStateDto setContent(List<? extends PersistedContent> value) {
		internalSetContent(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContent()}.
	 * 
	 * <p>
	 * Works on all values without conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setContent(List)
	 */
	protected final void internalSetContent(List<? extends PersistedContent> value) {
		// Null is rejected here, while internalAddContent accepts a null element without checking.
		if (value == null) {
			throw new IllegalArgumentException("Property 'content' cannot be null.");
		}
		// Clearing before adding means passing getContent() itself would empty the list and then
		// add nothing from it.
		_content.clear();
		_content.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getContent()} list.
	 *
	 * @see #getContent()
	 */
	public ToolStateDto addContent(PersistedContent value) {
		internalAddContent(value);
		return this;
	}

	/**
	 * Internal modifier for adding a value to the {@link #getContent()} list.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #addContent(PersistedContent)
	 */
	protected final void internalAddContent(PersistedContent value) {
		_content.add(value);
	}

	/**
	 * Remove a value from the {@link #getContent()} list.
	 *
	 * @see #getContent()
	 */
	public final void removeContent(PersistedContent value) {
		// Removes only the first element equal to the given value; duplicates added earlier stay
		// in the list.
		_content.remove(value);
	}

	/**
	 * Error message when the tool call failed; empty on success.
	 */
	public final String getError() {
		return _error;
	}

	/**
	 * Error message when the tool call failed; empty on success.
	 */
	public ToolStateDto setError(String value) {
		internalSetError(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getError()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setError(String)
	 */
	protected final void internalSetError(String value) {
		_error = value;
	}

	/**
	 * Whether this tool call's result was injected internally by the agent (synthetic) rather
	 * than originating from an external tool execution.
	 */
	public final boolean isSynthetic() {
		return _synthetic;
	}

	/**
	 * Whether this tool call's result was injected internally by the agent (synthetic) rather
	 * than originating from an external tool execution.
	 */
	public ToolStateDto setSynthetic(boolean value) {
		internalSetSynthetic(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isSynthetic()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setSynthetic(boolean)
	 */
	protected final void internalSetSynthetic(boolean value) {
		_synthetic = value;
	}

	@Override
	public String jsonType() {
		return TOOL_STATE_DTO__TYPE;
	}

	/**
	 * All properties of {@link ToolStateDto} in the canonical order used for serialization.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		KIND__PROP,
		ARGUMENTS__PROP,
		START_TIME__PROP,
		END_TIME__PROP,
		RESULT__PROP,
		COMPACTED__PROP,
		SUMMARY__PROP,
		TRUNCATION_HINT__PROP,
		CONTENT__PROP,
		ERROR__PROP,
		SYNTHETIC__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * No property is transient, so every entry in PROPERTIES takes part in serialization.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case KIND__PROP: return getKind();
			case ARGUMENTS__PROP: return getArguments();
			case START_TIME__PROP: return getStartTime();
			case END_TIME__PROP: return getEndTime();
			case RESULT__PROP: return getResult();
			case COMPACTED__PROP: return isCompacted();
			case SUMMARY__PROP: return getSummary();
			case TRUNCATION_HINT__PROP: return getTruncationHint();
			case CONTENT__PROP: return getContent();
			case ERROR__PROP: return getError();
			case SYNTHETIC__PROP: return isSynthetic();
		}
		// An unknown property name yields null instead of an exception.
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case KIND__PROP: internalSetKind((String) value); break;
			case ARGUMENTS__PROP: internalSetArguments((String) value); break;
			// The cast requires a boxed Long; an Integer value for a long property fails with
			// ClassCastException, and null fails on unboxing.
			case START_TIME__PROP: internalSetStartTime((Long) value); break;
			case END_TIME__PROP: internalSetEndTime((Long) value); break;
			case RESULT__PROP: internalSetResult((String) value); break;
			case COMPACTED__PROP: internalSetCompacted((Boolean) value); break;
			case SUMMARY__PROP: internalSetSummary((String) value); break;
			// Requires an Integer; a Long here throws ClassCastException.
			case TRUNCATION_HINT__PROP: internalSetTruncationHint((Integer) value); break;
			// Conversions.asList adapts the raw value to a list of PersistedContent before the
			// null check in internalSetContent runs.
			case CONTENT__PROP: internalSetContent(Conversions.asList(PersistedContent.class, value)); break;
			case ERROR__PROP: internalSetError((String) value); break;
			// Unknown names fall through the switch and are ignored silently.
			case SYNTHETIC__PROP: internalSetSynthetic((Boolean) value); break;
		}
	}

	/** Creates a {@link ToolStateDto} from JSON data. */
	public static ToolStateDto readToolStateDto(JsonReader in) throws IOException {
		ToolStateDto result = new ToolStateDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields are written first so any type information precedes the properties
		// listed here.
		super.writeFields(out);
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(ARGUMENTS__PROP);
		out.value(getArguments());
		out.name(START_TIME__PROP);
		out.value(getStartTime());
		out.name(END_TIME__PROP);
		out.value(getEndTime());
		out.name(RESULT__PROP);
		out.value(getResult());
		out.name(COMPACTED__PROP);
		out.value(isCompacted());
		out.name(SUMMARY__PROP);
		out.value(getSummary());
		out.name(TRUNCATION_HINT__PROP);
		out.value(getTruncationHint());
		// Content is always written as an array, empty when there is no content, never as null.
		out.name(CONTENT__PROP);
		out.beginArray();
		for (PersistedContent x : getContent()) {
			// Each element writes its own JSON, so a null element added through addContent fails
			// here with a NullPointerException.
			x.writeTo(out);
		}
		out.endArray();
		out.name(ERROR__PROP);
		out.value(getError());
		out.name(SYNTHETIC__PROP);
		out.value(isSynthetic());
	}

	@Override
	protected void readField(JsonReader in, String name) throws IOException {
		switch (name) {
			case KIND__PROP: {
				// nextStringOptional accepts a JSON null as well as a string, unlike the number
				// and boolean readers below, which require a value.
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case ARGUMENTS__PROP: {
				setArguments(JsonUtil.nextStringOptional(in));
				break;
			}
			case START_TIME__PROP: {
				setStartTime(in.nextLong());
				break;
			}
			case END_TIME__PROP: {
				setEndTime(in.nextLong());
				break;
			}
			case RESULT__PROP: {
				setResult(JsonUtil.nextStringOptional(in));
				break;
			}
			case COMPACTED__PROP: {
				setCompacted(in.nextBoolean());
				break;
			}
			case SUMMARY__PROP: {
				setSummary(JsonUtil.nextStringOptional(in));
				break;
			}
			case TRUNCATION_HINT__PROP: {
				setTruncationHint(in.nextInt());
				break;
			}
			case CONTENT__PROP: {
				// Elements are collected into a fresh list and handed to setContent only after the
				// whole array has been read, so a read failure partway leaves the existing content
				// unchanged.
				List<PersistedContent> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(PersistedContent.readPersistedContent(in));
				}
				in.endArray();
				setContent(newValue);
				break;
			}
			case ERROR__PROP: {
				setError(JsonUtil.nextStringOptional(in));
				break;
			}
			case SYNTHETIC__PROP: {
				setSynthetic(in.nextBoolean());
				break;
			}
			// Names not handled here are delegated, so the superclass decides how unknown or
			// inherited fields are treated.
			default:
				super.readField(in, name);
		}
	}

}
