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
 * Description of the work a transaction belongs to.
 * <p>
 * {@link #getType()} discriminates the referenced subject; the part also carries the revision number and the
 * reason the transaction is stamped with.
 * </p>
 */
public class TransactionPartDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifies the type of {@link TransactionPartDto} in JSON. See {@link TransactionPartDto#jsonType()}. */
	public static final String TRANSACTION_PART_DTO__TYPE = "TransactionPartDto";

	/** Property name of {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name of {@link #getRevisionNumber()}. */
	public static final String REVISION_NUMBER__PROP = "revisionNumber";

	/** Property name of {@link #getReason()}. */
	public static final String REASON__PROP = "reason";


	private String _type = "";

	/**
	 * Zero is the default and is written out like any other revision number.
	 */
	private long _revisionNumber = 0L;

	private String _reason = "";

	/**
	 * Creates a {@link TransactionPartDto} instance.
	 */
	public static TransactionPartDto create() {
		return new TransactionPartDto();
	}

	/**
	 * Creates a new {@link TransactionPartDto}.
	 */
	protected TransactionPartDto() {
		super();
	}

	/**
	 * Engine identifier that discriminates the referenced subject.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * Engine identifier that discriminates the referenced subject.
	 */
	public TransactionPartDto setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setType(String)
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * The current/new revision number of the changed object.
	 */
	public final long getRevisionNumber() {
		return _revisionNumber;
	}

	/**
	 * The current/new revision number of the changed object.
	 */
	public TransactionPartDto setRevisionNumber(long value) {
		internalSetRevisionNumber(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getRevisionNumber()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setRevisionNumber(long)
	 */
	protected final void internalSetRevisionNumber(long value) {
		_revisionNumber = value;
	}

	/**
	 * The reason the transaction is stamped with.
	 */
	public final String getReason() {
		return _reason;
	}

	/**
	 * The reason the transaction is stamped with.
	 */
	public TransactionPartDto setReason(String value) {
		internalSetReason(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getReason()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setReason(String)
	 */
	protected final void internalSetReason(String value) {
		_reason = value;
	}

	@Override
	public String jsonType() {
		return TRANSACTION_PART_DTO__TYPE;
	}

	/**
	 * All properties of {@link TransactionPartDto} in the canonical order used for serialization.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TYPE__PROP,
		REVISION_NUMBER__PROP,
		REASON__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case TYPE__PROP: return getType();
			case REVISION_NUMBER__PROP: return getRevisionNumber();
			case REASON__PROP: return getReason();
		}
		// An unknown property name returns null rather than throwing.
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case TYPE__PROP: internalSetType((String) value); break;
			// The value must be a boxed Long; an Integer causes ClassCastException and null causes
			// a NullPointerException on unboxing.
			case REVISION_NUMBER__PROP: internalSetRevisionNumber((Long) value); break;
			// Unknown property names fall through and are ignored without error.
			case REASON__PROP: internalSetReason((String) value); break;
		}
	}

	/** Creates a {@link TransactionPartDto} from JSON data. */
	public static TransactionPartDto readTransactionPartDto(JsonReader in) throws IOException {
		TransactionPartDto result = new TransactionPartDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields come first, followed by the properties in the order of PROPERTIES.
		super.writeFields(out);
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(REVISION_NUMBER__PROP);
		out.value(getRevisionNumber());
		out.name(REASON__PROP);
		out.value(getReason());
	}

	@Override
	protected void readField(JsonReader in, String name) throws IOException {
		switch (name) {
			case TYPE__PROP: {
				// A JSON null is accepted for the string properties, whereas the revision number
				// must be a JSON number.
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case REVISION_NUMBER__PROP: {
				setRevisionNumber(in.nextLong());
				break;
			}
			case REASON__PROP: {
				setReason(JsonUtil.nextStringOptional(in));
				break;
			}
			// Anything not matched above is passed to the superclass to handle.
			default:
				super.readField(in, name);
		}
	}

}
