package com.cyrarix.tl.ai.core.tools.script.messages;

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
 * Represents a validation error with position information.
 */
public class ValidationError extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link ValidationError}. */
	public static final String VALIDATION_ERROR__TYPE = "ValidationError";

	/** Identifier for the property {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Identifier for the property {@link #getMessage()}. */
	public static final String MESSAGE__PROP = "message";

	/** Identifier for the property {@link #getLine()}. */
	public static final String LINE__PROP = "line";

	/** Identifier for the property {@link #getColumn()}. */
	public static final String COLUMN__PROP = "column";

	/**
	 * Creates a {@link ValidationError} instance.
	 */
	public static ValidationError create() {
		return new ValidationError();
	}

	/**
	 * Defaults to SYNTAX_ERROR, so a type never set looks like a syntax error.
	 */
	private ErrorType _type = ErrorType.SYNTAX_ERROR;

	private String _message = "";

	/**
	 * Line and column default to 0, and nothing checks their range.
	 */
	private int _line = 0;

	private int _column = 0;

	/**
	 * Creates a {@link ValidationError} instance.
	 *
	 * @see #create()
	 */
	protected ValidationError() {
		super();
	}

	/**
	 * Value of the property {@link #getType()}.
	 */
	public final ErrorType getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 *
	 * @see #getType()
	 */
	public ValidationError setType(ErrorType value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Implementation of {@link #setType(ErrorType)}.
	 *
	 * @see #setType(ErrorType)
	 */
	protected final void internalSetType(ErrorType value) {
		// Only the type is null-checked, while the message may be set to null.
		if (value == null) {
			throw new IllegalArgumentException("Property 'type' cannot be null.");
		}
		_type = value;
	}

	/**
	 * Value of the property {@link #getMessage()}.
	 */
	public final String getMessage() {
		return _message;
	}

	/**
	 * Setter for {@link #getMessage()}.
	 *
	 * @see #getMessage()
	 */
	public ValidationError setMessage(String value) {
		internalSetMessage(value);
		return this;
	}

	/**
	 * Implementation of {@link #setMessage(String)}.
	 *
	 * @see #setMessage(String)
	 */
	protected final void internalSetMessage(String value) {
		_message = value;
	}

	/**
	 * Value of the property {@link #getLine()}.
	 */
	public final int getLine() {
		return _line;
	}

	/**
	 * Setter for {@link #getLine()}.
	 *
	 * @see #getLine()
	 */
	public ValidationError setLine(int value) {
		internalSetLine(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLine(int)}.
	 *
	 * @see #setLine(int)
	 */
	protected final void internalSetLine(int value) {
		_line = value;
	}

	/**
	 * Value of the property {@link #getColumn()}.
	 */
	public final int getColumn() {
		return _column;
	}

	/**
	 * Setter for {@link #getColumn()}.
	 *
	 * @see #getColumn()
	 */
	public ValidationError setColumn(int value) {
		internalSetColumn(value);
		return this;
	}

	/**
	 * Implementation of {@link #setColumn(int)}.
	 *
	 * @see #setColumn(int)
	 */
	protected final void internalSetColumn(int value) {
		_column = value;
	}

	@Override
	public String jsonType() {
		return VALIDATION_ERROR__TYPE;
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
			case TYPE__PROP: return getType();
			case MESSAGE__PROP: return getMessage();
			// Line and column are boxed to Integer for the reflective access.
			case LINE__PROP: return getLine();
			case COLUMN__PROP: return getColumn();
		}
		// Unknown property names yield null.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// A null value here throws IllegalArgumentException through internalSetType.
			case TYPE__PROP: internalSetType((ErrorType) value); break;
			case MESSAGE__PROP: internalSetMessage((String) value); break;
			// Unboxing throws NullPointerException for null and ClassCastException for any
			// non-Integer value, such as a Long.
			case LINE__PROP: internalSetLine((Integer) value); break;
			case COLUMN__PROP: internalSetColumn((Integer) value); break;
		}
	}

	/**
	 * Creates a new {@link ValidationError} and initializes it from the given {@link JsonReader}.
	 */
	public static ValidationError readValidationError(JsonReader in) throws IOException {
		ValidationError result = new ValidationError();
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
		out.name(TYPE__PROP);
		// The type can never be null here, because the setter rejects null and the default is
		// non-null.
		getType().writeTo(out);
		out.name(MESSAGE__PROP);
		out.value(getMessage());
		out.name(LINE__PROP);
		out.value(getLine());
		out.name(COLUMN__PROP);
		out.value(getColumn());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				// An unknown type name is read as SYNTAX_ERROR, and an explicit JSON null would
				// reach setType as null and throw.
				setType(ErrorType.readErrorType(in));
				break;
			}
			case MESSAGE__PROP: {
				setMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			case LINE__PROP: {
				setLine(in.nextInt());
				break;
			}
			case COLUMN__PROP: {
				setColumn(in.nextInt());
				break;
			}
			// Unknown fields are passed to the superclass.
			default: super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TYPE__PROP,
		MESSAGE__PROP,
		LINE__PROP,
		COLUMN__PROP
	));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(
		));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

}
