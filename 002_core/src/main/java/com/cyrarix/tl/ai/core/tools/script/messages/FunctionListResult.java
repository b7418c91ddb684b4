package com.cyrarix.tl.ai.core.tools.script.messages;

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
 * Result containing list of available function names.
 */
public class FunctionListResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link FunctionListResult}. */
	public static final String FUNCTION_LIST_RESULT__TYPE = "FunctionListResult";

	/** Identifier for the property {@link #getFunctions()}. */
	public static final String FUNCTIONS__PROP = "functions";

	/**
	 * Creates a {@link FunctionListResult} instance.
	 */
	public static FunctionListResult create() {
		return new FunctionListResult();
	}

	/**
	 * This list is final and never replaced, so callers can mutate the result of the getter
	 * directly.
	 */
	private final List<String> _functions = new ArrayList<>();

	/**
	 * Creates a {@link FunctionListResult} instance.
	 *
	 * @see #create()
	 */
	protected FunctionListResult() {
		super();
	}

	/**
	 * Value of the property {@link #getFunctions()}.
	 */
	public final List<String> getFunctions() {
		return _functions;
	}

	/**
	 * Setter for {@link #getFunctions()}.
	 *
	 * @see #getFunctions()
	 */
	public FunctionListResult setFunctions(List<? extends String> value) {
		internalSetFunctions(value);
		return this;
	}

	/**
	 * Implementation of {@link #setFunctions(List<? extends String>)}.
	 *
	 * @see #setFunctions(List<? extends String>)
	 */
	protected final void internalSetFunctions(List<? extends String> value) {
		// Clear comes before addAll, so passing getFunctions() itself leaves the list empty.
		_functions.clear();
		_functions.addAll(value);
	}

	/**
	 * Adds values to the property {@link #getFunctions()}.
	 *
	 * @see #getFunctions()
	 */
	public FunctionListResult addFunction(String value) {
		internalAddFunction(value);
		return this;
	}

	/**
	 * Implementation of {@link #addFunction(String)}.
	 *
	 * @see #addFunction(String)
	 */
	protected final void internalAddFunction(String value) {
		_functions.add(value);
	}

	/**
	 * Removes values to the property {@link #getFunctions()}.
	 *
	 * @see #getFunctions()
	 */
	public final void removeFunction(String value) {
		// Removes only the first equal entry.
		_functions.remove(value);
	}

	@Override
	public String jsonType() {
		return FUNCTION_LIST_RESULT__TYPE;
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
			case FUNCTIONS__PROP: return getFunctions();
		}
		// Any name other than FUNCTIONS__PROP yields null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Any name other than FUNCTIONS__PROP is silently ignored.
			case FUNCTIONS__PROP: internalSetFunctions(Conversions.asList(String.class, value)); break;
		}
	}

	/**
	 * Creates a new {@link FunctionListResult} and initializes it from the given {@link JsonReader}.
	 */
	public static FunctionListResult readFunctionListResult(JsonReader in) throws IOException {
		FunctionListResult result = new FunctionListResult();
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
		out.name(FUNCTIONS__PROP);
		out.beginArray();
		for (String x : getFunctions()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case FUNCTIONS__PROP: {
				// The values read are collected in a fresh list, then copied into the held list by
				// setFunctions.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// A JSON null element becomes a null entry.
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setFunctions(newValue);
				break;
			}
			// Unknown fields are handed to the superclass.
			default: super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		FUNCTIONS__PROP
	));

	/**
	 * The transient set is empty, so every property is serialized.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(
		));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

}
