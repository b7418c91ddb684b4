package com.cyrarix.tl.ai.core.tools.script.messages;

import com.cyrarix.model.search.expr.config.dom.Expr;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Result containing validation result.
 */
public class ValidationResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link ValidationResult}. */
	public static final String VALIDATION_RESULT__TYPE = "ValidationResult";

	/** Identifier for the property {@link #isValid()}. */
	public static final String VALID__PROP = "valid";

	/** Identifier for the property {@link #getError()}. */
	public static final String ERROR__PROP = "error";

	/** Identifier for the property {@link #getExpr()}. */
	public static final String EXPR__PROP = "expr";

	/**
	 * Creates a {@link ValidationResult} instance.
	 */
	public static ValidationResult create() {
		return new ValidationResult();
	}

	/**
	 * Defaults to false, so a result never set reports invalid.
	 */
	private boolean _valid = false;

	private ValidationError _error = null;

	/**
	 * The expression is in-memory only: the field is transient and listed in TRANSIENT_PROPERTIES.
	 */
	private transient Expr _expr = null;

	/**
	 * Creates a {@link ValidationResult} instance.
	 *
	 * @see #create()
	 */
	protected ValidationResult() {
		super();
	}

	/**
	 * Value of the property {@link #isValid()}.
	 */
	public final boolean isValid() {
		return _valid;
	}

	/**
	 * Setter for {@link #isValid()}.
	 *
	 * @see #isValid()
	 */
	public ValidationResult setValid(boolean value) {
		internalSetValid(value);
		return this;
	}

	/**
	 * Implementation of {@link #setValid(boolean)}.
	 *
	 * @see #setValid(boolean)
	 */
	protected final void internalSetValid(boolean value) {
		_valid = value;
	}

	/**
	 * Value of the property {@link #getError()}.
	 */
	public final ValidationError getError() {
		return _error;
	}

	/**
	 * Setter for {@link #getError()}.
	 *
	 * @see #getError()
	 */
	public ValidationResult setError(ValidationError value) {
		internalSetError(value);
		return this;
	}

	/**
	 * Implementation of {@link #setError(ValidationError)}.
	 *
	 * @see #setError(ValidationError)
	 */
	protected final void internalSetError(ValidationError value) {
		_error = value;
	}

	/**
	 * Whether {@link #getError()} was set explicitly.
	 */
	public final boolean hasError() {
		// True whenever an error object is present, whatever isValid() says; the two are not kept
		// consistent.
		return _error != null;
	}

	/**
	 * Value of the property {@link #getExpr()}.
	 */
	public final Expr getExpr() {
		return _expr;
	}

	/**
	 * Setter for {@link #getExpr()}.
	 *
	 * @see #getExpr()
	 */
	public ValidationResult setExpr(Expr value) {
		internalSetExpr(value);
		return this;
	}

	/**
	 * Implementation of {@link #setExpr(Expr)}.
	 *
	 * @see #setExpr(Expr)
	 */
	protected final void internalSetExpr(Expr value) {
		_expr = value;
	}

	/**
	 * Whether {@link #getExpr()} was set explicitly.
	 */
	public final boolean hasExpr() {
		return _expr != null;
	}

	@Override
	public String jsonType() {
		return VALIDATION_RESULT__TYPE;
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
			// The boolean is boxed for reflective access.
			case VALID__PROP: return isValid();
			case ERROR__PROP: return getError();
			case EXPR__PROP: return getExpr();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Unboxing throws NullPointerException when the value is null.
			case VALID__PROP: internalSetValid((Boolean) value); break;
			case ERROR__PROP: internalSetError((ValidationError) value); break;
			// Can still be set reflectively even though the property is never serialized.
			case EXPR__PROP: internalSetExpr((Expr) value); break;
		}
	}

	/**
	 * Creates a new {@link ValidationResult} and initializes it from the given {@link JsonReader}.
	 */
	public static ValidationResult readValidationResult(JsonReader in) throws IOException {
		ValidationResult result = new ValidationResult();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Expr is never written, so a result read back from JSON always has no expression.
		super.writeFields(out);
		out.name(VALID__PROP);
		out.value(isValid());
		// The error is omitted when null, so readers fall back to the null default.
		if (hasError()) {
			out.name(ERROR__PROP);
			getError().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case VALID__PROP: {
				setValid(in.nextBoolean());
				break;
			}
			case ERROR__PROP: {
				setError(ValidationError.readValidationError(in));
				break;
			}
			// An "expr" field coming in from JSON is not handled here and is passed to the
			// superclass.
			default: super.readField(in, field);
		}
	}

	/**
	 * EXPR__PROP is still listed, so reflective callers see it as a property and must check
	 * transientProperties().
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		VALID__PROP,
		ERROR__PROP,
		EXPR__PROP
	));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// Only the parsed expression is excluded from serialization.
		tmp.addAll(Arrays.asList(
			EXPR__PROP
		));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

}
