/*
 * Carries the outcome of a write operation: a success flag, a message, and a list of warning
 * strings. Callers build it with the fluent setters and addWarning, then writeFields emits
 * success, resultMessage and a warnings array; readField parses the same three keys back through
 * the setters. The warnings list is one final instance whose contents are replaced in place, so a
 * reference from getWarnings() stays live across later setWarnings calls.
 */
package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Result of a write operation. */
public class OperationResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type identifier for {@link OperationResult}. */
	public static final String OPERATION_RESULT__TYPE = "OperationResult";

	/** Identifier for the property {@link #isSuccess() Success}. */
	public static final String SUCCESS__PROP = "success";

	/** Identifier for the property {@link #getResultMessage() ResultMessage}. */
	public static final String RESULT_MESSAGE__PROP = "resultMessage";

	/** Identifier for the property {@link #getWarnings() Warnings}. */
	public static final String WARNINGS__PROP = "warnings";

	/** Creates a new {@link OperationResult} instance. */
	public static OperationResult create() {
		return new OperationResult();
	}

	/**
	 * Defaults are false, "" and an empty list, so a fresh instance reports failure with no
	 * message and writes "warnings": [].
	 */
	private boolean _success = false;

	private String _resultMessage = "";

	/**
	 * Final, so this same list object is kept for the life of the instance; setters only change
	 * its contents.
	 */
	private final List<String> _warnings = new ArrayList<>();

	static final List<String> PROPERTIES;
	static {
		{ List<String> local = Arrays.asList(
			SUCCESS__PROP,
			RESULT_MESSAGE__PROP,
			WARNINGS__PROP
		);
		// Same order as writeFields emits the keys.
		PROPERTIES = Collections.unmodifiableList(local);
		}
		{
			HashSet<String> tmp = new HashSet<>();
			tmp.addAll(Arrays.asList());
			TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
		}
	}
	static final Set<String> TRANSIENT_PROPERTIES;

	@SuppressWarnings("unused")
	protected OperationResult() {
		// Default constructor for deserialization.
	}

	/** Whether the operation completed successfully. */
	public final boolean isSuccess() {
		return _success;
	}

	/** @see #isSuccess() */
	public OperationResult setSuccess(boolean value) {
		internalSetSuccess(value);
		return this;
	}

	/** @see #isSuccess() */
	protected final void internalSetSuccess(boolean value) {
		_success = value;
	}

	/** Human-readable description of the result. */
	public final String getResultMessage() {
		return _resultMessage;
	}

	/** @see #getResultMessage() */
	public OperationResult setResultMessage(String value) {
		internalSetResultMessage(value);
		return this;
	}

	/** @see #getResultMessage() */
	protected final void internalSetResultMessage(String value) {
		_resultMessage = value;
	}

	/** Warnings generated during the operation. */
	public final List<String> getWarnings() {
		// Returns the live list: changes made through it bypass addWarning yet are still written
		// by writeFields.
		return _warnings;
	}

	/** @see #getWarnings() */
	public OperationResult setWarnings(List<? extends String> value) {
		internalSetWarnings(value);
		return this;
	}

	/** @see #getWarnings() */
	protected final void internalSetWarnings(List<? extends String> value) {
		// Clearing before addAll means setWarnings(getWarnings()) empties the source first and
		// leaves the list empty; a null argument makes addAll throw NullPointerException after the
		// list has already been cleared.
		_warnings.clear();
		_warnings.addAll(value);
	}

	/** Adds a value to {@link #getWarnings()}. */
	public OperationResult addWarning(String value) {
		internalAddWarning(value);
		return this;
	}

	/** Adds a value to {@link #getWarnings()}. */
	protected final void internalAddWarning(String value) {
		// Duplicates are kept: with ["a"], adding "a" gives ["a", "a"].
		_warnings.add(value);
	}

	/** Removes a value from {@link #getWarnings()}. */
	public final void removeWarning(String value) {
		// List.remove(Object) drops only the first equal element, so ["a", "a"] becomes ["a"]; an
		// absent value changes nothing.
		_warnings.remove(value);
	}

	@Override
	public String jsonType() {
		return OPERATION_RESULT__TYPE;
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
			case SUCCESS__PROP: return isSuccess();
			case RESULT_MESSAGE__PROP: return getResultMessage();
			case WARNINGS__PROP: return getWarnings();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The cast unboxes the Boolean, so a null value throws NullPointerException and a
			// non-Boolean throws ClassCastException.
			case SUCCESS__PROP: internalSetSuccess((Boolean) value); break;
			case RESULT_MESSAGE__PROP: internalSetResultMessage((String) value); break;
			// Whatever Conversions.asList returns replaces the whole warnings list through
			// internalSetWarnings.
			case WARNINGS__PROP: internalSetWarnings(Conversions.asList(String.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static OperationResult readOperationResult(JsonReader in) throws IOException {
		OperationResult result = new OperationResult();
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
		out.name(SUCCESS__PROP);
		out.value(isSuccess());
		out.name(RESULT_MESSAGE__PROP);
		out.value(getResultMessage());
		out.name(WARNINGS__PROP);
		// Warnings always go out as a JSON array, written as [] when the list is empty.
		out.beginArray();
		for (String x : getWarnings()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case SUCCESS__PROP: {
				// nextBoolean expects a JSON boolean token at this position.
				setSuccess(in.nextBoolean());
				break;
			}
			case RESULT_MESSAGE__PROP: {
				setResultMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			case WARNINGS__PROP: {
				// Elements are collected into a fresh list and assigned only after endArray, so an
				// IOException partway through the array leaves the current warnings unchanged.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setWarnings(newValue);
				break;
			}
			default: super.readField(in, field);
		}
	}

}
