package com.cyrarix.tl.ai.core.session.persist.messages;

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
 * An error that occurred during agent execution.
 * 
 * <p>
 * Stores the error kind and message.
 * </p>
 */
public class ErrorPartDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the error part DTO type. */
	public static final String ERROR_PART_DTO__TYPE = "ErrorPartDto";

	/** Identifier for the {@link #getKind()} property. */
	public static final String KIND__PROP = "kind";

	/** Identifier for the {@link #getErrorMessage()} property. */
	public static final String ERROR_MESSAGE__PROP = "errorMessage";

	/**
	 * Defaults to the empty string rather than null, so an unset kind is written as "".
	 */
	private String _kind = "";

	private String _errorMessage = "";

	static final List<String> PROPERTIES;

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		List<String> local = Arrays.asList(new String[] { KIND__PROP, ERROR_MESSAGE__PROP });
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		// No property of this type is transient, so the set is always empty.
		tmp.addAll(Arrays.asList(new String[0]));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Creates a {@link ErrorPartDto} instance.
	 */
	protected ErrorPartDto() {
		// Implementation note: Do not remove this empty constructor, as it is used by reflective 
		// instantiation as a super-constructor.
	}

	/**
	 * The error kind.
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * @see #getKind()
	 */
	public ErrorPartDto setKind(String value) {
		internalSetKind(value);
		return this;
	}

	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * The error message.
	 */
	public final String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * @see #getErrorMessage()
	 */
	public ErrorPartDto setErrorMessage(String value) {
		internalSetErrorMessage(value);
		return this;
	}

	protected final void internalSetErrorMessage(String value) {
		_errorMessage = value;
	}

	@Override
	public String jsonType() {
		return ERROR_PART_DTO__TYPE;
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
			case KIND__PROP: return getKind();
			case ERROR_MESSAGE__PROP: return getErrorMessage();
			// Unknown property names yield null instead of throwing.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown property names are ignored silently; values must be String or null or the cast
		// fails.
		switch (field) {
			case KIND__PROP: internalSetKind((String) value); break;
			case ERROR_MESSAGE__PROP: internalSetErrorMessage((String) value); break;
		}
	}

	/** @see #readErrorPartDto(JsonReader) */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(ERROR_MESSAGE__PROP);
		out.value(getErrorMessage());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case KIND__PROP: {
				// nextStringOptional accepts a JSON null as well as a string, so a stored null can
				// replace the "" default.
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case ERROR_MESSAGE__PROP: {
				setErrorMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Unrecognized keys are handed to the superclass for handling.
				super.readField(in, field);
		}
	}


	/** Creates a {@link ErrorPartDto} instance from JSON data in the given reader. */
	public static ErrorPartDto readErrorPartDto(JsonReader in) throws IOException {
		// Properties absent from the JSON keep their "" defaults.
		ErrorPartDto result = new ErrorPartDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Creates a {@link ErrorPartDto} instance.
	 */
	public static ErrorPartDto create() {
		return new ErrorPartDto();
	}

}
