/*
 * Records one compaction with token counts before and after it, its trigger, and an optional
 * nested CompactionSidecarDto, and converts all of it to and from JSON. The sidecar is the only
 * property that may be absent: it defaults to null, hasSidecar tests for it, and writeFields
 * leaves out its key when it is missing. Reading runs readCompactionPartDto, then readContent,
 * then readField, which hands the sidecar key to CompactionSidecarDto.readCompactionSidecarDto so
 * the nested object is parsed in place. Setters chain and go through protected final internal
 * setters that the reflective set method shares.
 */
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
 * Marker and sidecar data for a session compaction.
 */
public class CompactionPartDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link CompactionPartDto} type in JSON format. */
	public static final String COMPACTION_PART_DTO__TYPE = "CompactionPartDto";

	/** The token count before compaction. */
	public static final String TOKENS_BEFORE__PROP = "tokensBefore";

	/** The token count after compaction. */
	public static final String TOKENS_AFTER__PROP = "tokensAfter";

	/** The compaction trigger. */
	public static final String TRIGGER__PROP = "trigger";

	/** The compaction sidecar data. */
	public static final String SIDECAR__PROP = "sidecar";

	/**
	 * Creates a {@link CompactionPartDto} instance.
	 */
	public static CompactionPartDto create() {
		// New instances start with both counts at 0, an empty trigger and no sidecar.
		return new CompactionPartDto();
	}

	/**
	 * The token count before compaction.
	 */
	private int _tokensBefore = 0;

	/**
	 * The token count after compaction.
	 */
	private int _tokensAfter = 0;

	/**
	 * The compaction trigger.
	 */
	private String _trigger = "";

	/**
	 * The compaction sidecar data.
	 */
	private CompactionSidecarDto _sidecar = null;

	/**
	 * Constructor for {@link CompactionPartDto}.
	 */
	protected CompactionPartDto() {
		super();
	}

	/**
	 * The token count before compaction.
	 */
	public final int getTokensBefore() {
		return _tokensBefore;
	}

	/**
	 * @see #getTokensBefore()
	 */
	public CompactionPartDto setTokensBefore(int value) {
		internalSetTokensBefore(value);
		// Returns this for chaining, e.g. create().setTokensBefore(90000).setTokensAfter(12000)
		// records a drop of 78000 tokens; nothing here ties the two counts together.
		return this;
	}

	/**
	 * Internal setter for {@link #getTokensBefore()} without chain call utility.
	 */
	protected final void internalSetTokensBefore(int value) {
		_tokensBefore = value;
	}

	/**
	 * The token count after compaction.
	 */
	public final int getTokensAfter() {
		return _tokensAfter;
	}

	/**
	 * @see #getTokensAfter()
	 */
	public CompactionPartDto setTokensAfter(int value) {
		internalSetTokensAfter(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTokensAfter()} without chain call utility.
	 */
	protected final void internalSetTokensAfter(int value) {
		_tokensAfter = value;
	}

	/**
	 * The compaction trigger.
	 */
	public final String getTrigger() {
		return _trigger;
	}

	/**
	 * @see #getTrigger()
	 */
	public CompactionPartDto setTrigger(String value) {
		internalSetTrigger(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTrigger()} without chain call utility.
	 */
	protected final void internalSetTrigger(String value) {
		_trigger = value;
	}

	/**
	 * The compaction sidecar data.
	 */
	public final CompactionSidecarDto getSidecar() {
		return _sidecar;
	}

	/**
	 * @see #getSidecar()
	 */
	public CompactionPartDto setSidecar(CompactionSidecarDto value) {
		internalSetSidecar(value);
		// The sidecar object is stored by reference, so later changes to it show through this
		// part; passing null removes it.
		return this;
	}

	/**
	 * Internal setter for {@link #getSidecar()} without chain call utility.
	 */
	protected final void internalSetSidecar(CompactionSidecarDto value) {
		_sidecar = value;
	}

	/**
	 * Checks, whether {@link #getSidecar()} has a value.
	 */
	public final boolean hasSidecar() {
		// True only when a sidecar was set or read; writeFields uses this to decide whether to
		// emit the sidecar key.
		return _sidecar != null;
	}

	@Override
	public String jsonType() {
		return COMPACTION_PART_DTO__TYPE;
	}

	/**
	 * All properties of {@link CompactionPartDto}.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(TOKENS_BEFORE__PROP, TOKENS_AFTER__PROP, TRIGGER__PROP, SIDECAR__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Names of transient properties of {@link CompactionPartDto}.
	 * 
	 * @see de.haumacher.msgbuf.data.ReflectiveDataObject#transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.<String> asList()));

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case TOKENS_BEFORE__PROP: return getTokensBefore();
			case TOKENS_AFTER__PROP: return getTokensAfter();
			case TRIGGER__PROP: return getTrigger();
			// Returns the stored sidecar object itself, or null when none is set; unknown names
			// also yield null.
			case SIDECAR__PROP: return getSidecar();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			// Integer casts throw NullPointerException for null and ClassCastException for other
			// types; the sidecar case accepts null and clears the sidecar.
			case TOKENS_BEFORE__PROP: internalSetTokensBefore((Integer) value); break;
			case TOKENS_AFTER__PROP: internalSetTokensAfter((Integer) value); break;
			case TRIGGER__PROP: internalSetTrigger((String) value); break;
			case SIDECAR__PROP: internalSetSidecar((CompactionSidecarDto) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static CompactionPartDto readCompactionPartDto(JsonReader in) throws IOException {
		// Properties missing from the JSON keep their defaults, so input without a sidecar key
		// gives hasSidecar() == false.
		CompactionPartDto result = new CompactionPartDto();
		result.readContent(in);
		return result;
	}



	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base fields first, then the four properties in PROPERTIES order.
		super.writeFields(out);
		out.name(TOKENS_BEFORE__PROP);
		out.value(getTokensBefore());
		out.name(TOKENS_AFTER__PROP);
		out.value(getTokensAfter());
		out.name(TRIGGER__PROP);
		out.value(getTrigger());
		// Example: with no sidecar the output holds only tokensBefore, tokensAfter and trigger;
		// reading it back leaves the sidecar null, so the round trip matches.
		if (hasSidecar()) {
			out.name(SIDECAR__PROP);
			getSidecar().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TOKENS_BEFORE__PROP: {
				setTokensBefore(in.nextInt());
				break;
			}
			case TOKENS_AFTER__PROP: {
				setTokensAfter(in.nextInt());
				break;
			}
			case TRIGGER__PROP: {
				setTrigger(JsonUtil.nextStringOptional(in));
				break;
			}
			case SIDECAR__PROP: {
				// The reader is at the sidecar's value here, and the sidecar's own reader consumes
				// the whole nested object, including its replacement messages, before the next key
				// is read.
				setSidecar(CompactionSidecarDto.readCompactionSidecarDto(in));
				break;
			}
			default:
				// Unknown keys go to the base class.
				super.readField(in, field);
				break;
		}
	}

}
