/*
 * Holds the three values recorded for one compaction event (how many persisted transcript messages
 * were summarized, the token count before it, and its trigger) and moves them to and from JSON.
 * Values go in through chainable setters that call protected final internal setters, which the
 * reflective set(String, Object) also calls, so both paths store values the same way. Writing runs
 * writeTo, then the base writeContent, then writeFields here; reading runs
 * readCompactionMarkerDto, then readContent, then readField once per key. The property constants
 * serve as JSON keys, PROPERTIES entries and switch labels at once, so renaming one changes the
 * stored format.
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
 * Marker for a compaction event.
 */
public class CompactionMarkerDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link CompactionMarkerDto} type in JSON format. */
	public static final String COMPACTION_MARKER_DTO__TYPE = "CompactionMarkerDto";

	/** The number of persisted transcript messages that were summarized into the compaction. */
	public static final String MESSAGES_SUMMARIZED__PROP = "messagesSummarized";

	/** The token count before compaction. */
	public static final String TOKENS_BEFORE__PROP = "tokensBefore";

	/** The compaction trigger. */
	public static final String TRIGGER__PROP = "trigger";

	/**
	 * Creates a {@link CompactionMarkerDto} instance.
	 */
	public static CompactionMarkerDto create() {
		// Factory used instead of the protected constructor; the new object starts with both
		// counts at 0 and an empty trigger string.
		return new CompactionMarkerDto();
	}

	/**
	 * The number of persisted transcript messages that were summarized into the compaction.
	 */
	private int _messagesSummarized = 0;

	/**
	 * The token count before compaction.
	 */
	private int _tokensBefore = 0;

	/**
	 * The compaction trigger.
	 */
	private String _trigger = "";

	/**
	 * Constructor for {@link CompactionMarkerDto}.
	 */
	protected CompactionMarkerDto() {
		super();
	}

	/**
	 * The number of persisted transcript messages that were summarized into the compaction.
	 */
	public final int getMessagesSummarized() {
		return _messagesSummarized;
	}

	/**
	 * @see #getMessagesSummarized()
	 */
	public CompactionMarkerDto setMessagesSummarized(int value) {
		internalSetMessagesSummarized(value);
		// Returns this so calls chain, e.g.
		// create().setMessagesSummarized(12).setTokensBefore(48000).setTrigger(t).
		return this;
	}

	/**
	 * Internal setter for {@link #getMessagesSummarized()} without chain call utility.
	 */
	protected final void internalSetMessagesSummarized(int value) {
		_messagesSummarized = value;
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
	public CompactionMarkerDto setTokensBefore(int value) {
		internalSetTokensBefore(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTokensBefore()} without chain call utility.
	 */
	protected final void internalSetTokensBefore(int value) {
		_tokensBefore = value;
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
	public CompactionMarkerDto setTrigger(String value) {
		internalSetTrigger(value);
		// No null check here: a null trigger is stored as given, replacing the empty-string
		// default.
		return this;
	}

	/**
	 * Internal setter for {@link #getTrigger()} without chain call utility.
	 */
	protected final void internalSetTrigger(String value) {
		_trigger = value;
	}

	@Override
	public String jsonType() {
		return COMPACTION_MARKER_DTO__TYPE;
	}

	/**
	 * All properties of {@link CompactionMarkerDto}.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(MESSAGES_SUMMARIZED__PROP, TOKENS_BEFORE__PROP, TRIGGER__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Names of transient properties of {@link CompactionMarkerDto}.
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
		// Int values come back boxed as Integer; an unknown property name falls through to null
		// instead of failing.
		switch (property) {
			case MESSAGES_SUMMARIZED__PROP: return getMessagesSummarized();
			case TOKENS_BEFORE__PROP: return getTokensBefore();
			case TRIGGER__PROP: return getTrigger();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			// The casts need an Integer: a null value throws NullPointerException on unboxing and
			// a value of another type throws ClassCastException; unknown names are silently
			// ignored.
			case MESSAGES_SUMMARIZED__PROP: internalSetMessagesSummarized((Integer) value); break;
			case TOKENS_BEFORE__PROP: internalSetTokensBefore((Integer) value); break;
			case TRIGGER__PROP: internalSetTrigger((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static CompactionMarkerDto readCompactionMarkerDto(JsonReader in) throws IOException {
		// Starts from the defaults, so a property absent from the JSON keeps 0 or the empty
		// string.
		CompactionMarkerDto result = new CompactionMarkerDto();
		result.readContent(in);
		return result;
	}



	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base-class fields go first, then the three properties in the same order as PROPERTIES;
		// all three are written every time, even at their defaults.
		super.writeFields(out);
		out.name(MESSAGES_SUMMARIZED__PROP);
		out.value(getMessagesSummarized());
		out.name(TOKENS_BEFORE__PROP);
		out.value(getTokensBefore());
		out.name(TRIGGER__PROP);
		out.value(getTrigger());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case MESSAGES_SUMMARIZED__PROP: {
				setMessagesSummarized(in.nextInt());
				break;
			}
			case TOKENS_BEFORE__PROP: {
				setTokensBefore(in.nextInt());
				break;
			}
			case TRIGGER__PROP: {
				setTrigger(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Keys not handled here are passed to the base class, which decides what happens
				// to fields this type does not know.
				super.readField(in, field);
				break;
		}
	}

}
