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
 * Result containing documentation for a function.
 */
public class FunctionDocResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link FunctionDocResult}. */
	public static final String FUNCTION_DOC_RESULT__TYPE = "FunctionDocResult";

	/** Identifier for the property {@link #getDocumentation()}. */
	public static final String DOCUMENTATION__PROP = "documentation";

	/** Identifier for the property {@link #getParameters()}. */
	public static final String PARAMETERS__PROP = "parameters";

	/** Identifier for the property {@link #getErrorMessage()}. */
	public static final String ERROR_MESSAGE__PROP = "errorMessage";

	/**
	 * Creates a {@link FunctionDocResult} instance.
	 */
	public static FunctionDocResult create() {
		return new FunctionDocResult();
	}

	/**
	 * Defaults to an empty string, but the setters accept null, so readers may still see null.
	 */
	private String _documentation = "";

	/**
	 * This list is final and never replaced, so the getter returns the live list and changes to it
	 * go straight into this object.
	 */
	private final List<String> _parameters = new ArrayList<>();

	private String _errorMessage = "";

	/**
	 * Creates a {@link FunctionDocResult} instance.
	 *
	 * @see #create()
	 */
	protected FunctionDocResult() {
		super();
	}

	/**
	 * Value of the property {@link #getDocumentation()}.
	 */
	public final String getDocumentation() {
		return _documentation;
	}

	/**
	 * Setter for {@link #getDocumentation()}.
	 *
	 * @see #getDocumentation()
	 */
	public FunctionDocResult setDocumentation(String value) {
		internalSetDocumentation(value);
		return this;
	}

	/**
	 * Implementation of {@link #setDocumentation(String)}.
	 *
	 * @see #setDocumentation(String)
	 */
	protected final void internalSetDocumentation(String value) {
		_documentation = value;
	}

	/**
	 * Value of the property {@link #getParameters()}.
	 */
	public final List<String> getParameters() {
		return _parameters;
	}

	/**
	 * Setter for {@link #getParameters()}.
	 *
	 * @see #getParameters()
	 */
	public FunctionDocResult setParameters(List<? extends String> value) {
		internalSetParameters(value);
		return this;
	}

	/**
	 * Implementation of {@link #setParameters(List<? extends String>)}.
	 *
	 * @see #setParameters(List<? extends String>)
	 */
	protected final void internalSetParameters(List<? extends String> value) {
		// Clearing first means passing the getter's own list would leave it empty, because addAll
		// then copies from an already cleared list.
		_parameters.clear();
		_parameters.addAll(value);
	}

	/**
	 * Adds values to the property {@link #getParameters()}.
	 *
	 * @see #getParameters()
	 */
	public FunctionDocResult addParameter(String value) {
		internalAddParameter(value);
		return this;
	}

	/**
	 * Implementation of {@link #addParameter(String)}.
	 *
	 * @see #addParameter(String)
	 */
	protected final void internalAddParameter(String value) {
		_parameters.add(value);
	}

	/**
	 * Removes values to the property {@link #getParameters()}.
	 *
	 * @see #getParameters()
	 */
	public final void removeParameter(String value) {
		// Removes only the first equal entry, so duplicates stay after one call.
		_parameters.remove(value);
	}

	/**
	 * Value of the property {@link #getErrorMessage()}.
	 */
	public final String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Setter for {@link #getErrorMessage()}.
	 *
	 * @see #getErrorMessage()
	 */
	public FunctionDocResult setErrorMessage(String value) {
		internalSetErrorMessage(value);
		return this;
	}

	/**
	 * Implementation of {@link #setErrorMessage(String)}.
	 *
	 * @see #setErrorMessage(String)
	 */
	protected final void internalSetErrorMessage(String value) {
		_errorMessage = value;
	}

	@Override
	public String jsonType() {
		return FUNCTION_DOC_RESULT__TYPE;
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
			case DOCUMENTATION__PROP: return getDocumentation();
			case PARAMETERS__PROP: return getParameters();
			case ERROR_MESSAGE__PROP: return getErrorMessage();
		}
		// Unknown property names give null instead of an exception.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown property names are ignored without an error.
		switch (field) {
			case DOCUMENTATION__PROP: internalSetDocumentation((String) value); break;
			// Conversions.asList adapts the generic value before it is copied into the list.
			case PARAMETERS__PROP: internalSetParameters(Conversions.asList(String.class, value)); break;
			case ERROR_MESSAGE__PROP: internalSetErrorMessage((String) value); break;
		}
	}

	/**
	 * Creates a new {@link FunctionDocResult} and initializes it from the given {@link JsonReader}.
	 */
	public static FunctionDocResult readFunctionDocResult(JsonReader in) throws IOException {
		FunctionDocResult result = new FunctionDocResult();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields before this class writes its own properties.
		super.writeFields(out);
		out.name(DOCUMENTATION__PROP);
		out.value(getDocumentation());
		out.name(PARAMETERS__PROP);
		out.beginArray();
		// Entries are written in list order, so order and duplicates survive a round trip.
		for (String x : getParameters()) {
			out.value(x);
		}
		out.endArray();
		out.name(ERROR_MESSAGE__PROP);
		out.value(getErrorMessage());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case DOCUMENTATION__PROP: {
				setDocumentation(JsonUtil.nextStringOptional(in));
				break;
			}
			// Array elements are collected in a fresh list and then copied in, so the list held by
			// this object is never handed to the reader.
			case PARAMETERS__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// A JSON null element is stored as a null entry via nextStringOptional.
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setParameters(newValue);
				break;
			}
			case ERROR_MESSAGE__PROP: {
				setErrorMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			// Unknown fields are passed to the superclass, which decides whether to skip them or
			// fail.
			default: super.readField(in, field);
		}
	}

	/**
	 * The order here matches the write order in writeFields.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		DOCUMENTATION__PROP,
		PARAMETERS__PROP,
		ERROR_MESSAGE__PROP
	));

	/**
	 * No property of this type is transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(
		));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

}
