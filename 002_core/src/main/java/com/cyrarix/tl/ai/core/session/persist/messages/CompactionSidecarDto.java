/*
 * Stores the data kept alongside a compaction, namely a fingerprint with its format version and
 * the list of persisted messages that replace the compacted ones, and converts it to and from
 * JSON. The replacement list is a final ArrayList owned by this object; setters copy elements into
 * it instead of swapping the reference, so a list obtained from getReplacementMessages stays live
 * and reflects later changes. Writing always emits all three keys, with the list as a JSON array
 * whose elements each write themselves; reading builds a fresh list from readPersistedMessage
 * calls and copies it in. The fingerprint string is kept as given; nothing here checks it against
 * the version.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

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
 * Sidecar data of a session compaction.
 */
public class CompactionSidecarDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link CompactionSidecarDto} type in JSON format. */
	public static final String COMPACTION_SIDECAR_DTO__TYPE = "CompactionSidecarDto";

	/** Version of the fingerprint format. */
	public static final String FINGERPRINT_VERSION__PROP = "fingerprintVersion";

	/** Opaque fingerprint of the compacted source. */
	public static final String FINGERPRINT__PROP = "fingerprint";

	/** Persisted replacement messages of this compaction. */
	public static final String REPLACEMENT_MESSAGES__PROP = "replacementMessages";

	/**
	 * Creates a {@link CompactionSidecarDto} instance.
	 */
	public static CompactionSidecarDto create() {
		// Starts at version 0, with an empty fingerprint and an empty replacement list.
		return new CompactionSidecarDto();
	}

	/**
	 * Version of the fingerprint format.
	 */
	private int _fingerprintVersion = 0;

	/**
	 * Opaque fingerprint of the compacted source.
	 */
	private String _fingerprint = "";

	/**
	 * Persisted replacement messages of this compaction.
	 */
	private final List<PersistedMessage> _replacementMessages = new ArrayList<>();

	/**
	 * Constructor for {@link CompactionSidecarDto}.
	 */
	protected CompactionSidecarDto() {
		super();
	}

	/**
	 * Version of the fingerprint format.
	 */
	public final int getFingerprintVersion() {
		return _fingerprintVersion;
	}

	/**
	 * @see #getFingerprintVersion()
	 */
	public CompactionSidecarDto setFingerprintVersion(int value) {
		internalSetFingerprintVersion(value);
		// Returns this so the call chains with the other setters and with addReplacementMessage.
		return this;
	}

	/**
	 * Internal setter for {@link #getFingerprintVersion()} without chain call utility.
	 */
	protected final void internalSetFingerprintVersion(int value) {
		_fingerprintVersion = value;
	}

	/**
	 * Opaque fingerprint of the compacted source.
	 */
	public final String getFingerprint() {
		return _fingerprint;
	}

	/**
	 * @see #getFingerprint()
	 */
	public CompactionSidecarDto setFingerprint(String value) {
		internalSetFingerprint(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getFingerprint()} without chain call utility.
	 */
	protected final void internalSetFingerprint(String value) {
		// Null is not rejected here, unlike in the replacement list setter.
		_fingerprint = value;
	}

	/**
	 * Persisted replacement messages of this compaction.
	 */
	public final List<PersistedMessage> getReplacementMessages() {
		// Returns the live internal list, not a copy: adding to or removing from it changes what
		// writeFields emits.
		return _replacementMessages;
	}

	/**
	 * @see #getReplacementMessages()
	 */
	public CompactionSidecarDto setReplacementMessages(List<? extends PersistedMessage> value) {
		internalSetReplacementMessages(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getReplacementMessages()} without chain call utility.
	 */
	protected final void internalSetReplacementMessages(List<? extends PersistedMessage> value) {
		// The list field is final and never null, so a null argument is refused with
		// IllegalArgumentException before anything is cleared.
		if (value == null)
			throw new IllegalArgumentException("Property 'replacementMessages' cannot be null.");

		// Clearing and then adding replaces the contents in place; e.g. a list of two messages set
		// over three earlier ones leaves exactly those two, in the given order.
		_replacementMessages.clear();
		_replacementMessages.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getReplacementMessages()} list.
	 */
	public CompactionSidecarDto addReplacementMessage(PersistedMessage value) {
		internalAddReplacementMessage(value);
		return this;
	}

	/**
	 * Implementation of {@link #addReplacementMessage(PersistedMessage)} without chain call
	 * utility.
	 */
	protected final void internalAddReplacementMessage(PersistedMessage value) {
		// Appends at the end without checks; duplicates and order are kept as given.
		_replacementMessages.add(value);
	}

	/**
	 * Removes a value from the {@link #getReplacementMessages()} list.
	 */
	public final void removeReplacementMessage(PersistedMessage value) {
		// Removes only the first element equal to the value; if none matches, the list is
		// unchanged.
		_replacementMessages.remove(value);
	}

	@Override
	public String jsonType() {
		return COMPACTION_SIDECAR_DTO__TYPE;
	}

	/**
	 * All properties of {@link CompactionSidecarDto}.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(FINGERPRINT_VERSION__PROP, FINGERPRINT__PROP, REPLACEMENT_MESSAGES__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Names of transient properties of {@link CompactionSidecarDto}.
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
			case FINGERPRINT_VERSION__PROP: return getFingerprintVersion();
			case FINGERPRINT__PROP: return getFingerprint();
			// Returns the live list itself, so a caller of get can modify it.
			case REPLACEMENT_MESSAGES__PROP: return getReplacementMessages();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			case FINGERPRINT_VERSION__PROP: internalSetFingerprintVersion((Integer) value); break;
			case FINGERPRINT__PROP: internalSetFingerprint((String) value); break;
			// The raw value is turned into a List<PersistedMessage> by Conversions.asList and then
			// copied in through the same path as the setter, including its null check.
			case REPLACEMENT_MESSAGES__PROP: internalSetReplacementMessages(Conversions.asList(PersistedMessage.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static CompactionSidecarDto readCompactionSidecarDto(JsonReader in) throws IOException {
		// Keys absent from the JSON keep their defaults, so a missing replacementMessages key
		// yields an empty list.
		CompactionSidecarDto result = new CompactionSidecarDto();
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
		out.name(FINGERPRINT_VERSION__PROP);
		out.value(getFingerprintVersion());
		out.name(FINGERPRINT__PROP);
		out.value(getFingerprint());
		out.name(REPLACEMENT_MESSAGES__PROP);
		// The array is written even when empty: two messages give
		// "replacementMessages":[{...},{...}] and none give [].
		out.beginArray();
		for (PersistedMessage x : getReplacementMessages()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case FINGERPRINT_VERSION__PROP: {
				setFingerprintVersion(in.nextInt());
				break;
			}
			case FINGERPRINT__PROP: {
				setFingerprint(JsonUtil.nextStringOptional(in));
				break;
			}
			case REPLACEMENT_MESSAGES__PROP: {
				// Elements are collected into a new list first and only then copied in, so the
				// existing contents are replaced, not appended to.
				List<PersistedMessage> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(PersistedMessage.readPersistedMessage(in));
				}
				in.endArray();
				setReplacementMessages(newValue);
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
