package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic error response.
 */
public class ErrorResponse extends AbstractDataObject implements ReflectiveDataObject{

	/**
	 * The message type name.
	 */
	public static final String ERROR_RESPONSE__TYPE = "ErrorResponse";

	/** @see #getError() */
	public static final String ERROR__PROP = "error";

	/**
	 * Creates a {@link ErrorResponse} instance.
	 */
	public static ErrorResponse create() {
		return new ErrorResponse();
	}

	/**
	 * Creates a configuration initialized with default values.
	 */
	protected ErrorResponse() {
		// Use factory method ErrorResponse.create() to create instances of this type.
	}

	/**
	 * Empty string rather than null, so a new response always writes "error" as a JSON string.
	 */
	private String _error = "";

	/**
	 * Error message describing the failure.
	 */
	public final String getError() {
		return _error;
	}

	/**
	 * @see #getError()
	 */
	public ErrorResponse setError(String value) {
		internalSetError(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getError()} without chain call utility.
	 * 
	 * @see #getError()
	 */
	protected final void internalSetError(String value) {
		_error = value;
	}

	@Override
	public String jsonType() {
		return ERROR_RESPONSE__TYPE;
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		"error"));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		// No property is transient, so "error" is always written.
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case "error": return getError();
		}
		// Any name other than "error" yields null.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch(field) {
			// Names other than "error" are ignored without an exception.
			case "error": internalSetError((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ErrorResponse readErrorResponse(JsonReader in) throws IOException {
		ErrorResponse result = new ErrorResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields before "error".
		super.writeFields(out);
		// Write field 'error'.
		out.name("error");
		out.value(getError());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "error": {
				// JSON null is accepted and stored as null, replacing the empty-string default.
				setError(JsonUtil.nextStringOptional(in));
				break;
			}
			// Unknown names are left to the superclass.
			default: super.readField(in, field);
		}
	}

}
