package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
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
 * Root object of a saved conversation: an ordered list of turns plus optional session metadata.
 */
public class PersistedConversationV2 extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link PersistedConversationV2}. */
	public static final String PERSISTED_CONVERSATION_V_2__TYPE = "PersistedConversationV2";

	/** Property name of {@link #getTurns()}. */
	public static final String TURNS__PROP = "turns";

	/** Property name of {@link #getMetadata()}. */
	public static final String METADATA__PROP = "metadata";

	/**
	 * Creates a {@link PersistedConversationV2} instance.
	 */
	public static PersistedConversationV2 create() {
		return new PersistedConversationV2();
	}

	/**
	 * Final and never replaced. Setters copy elements into this same list, so the reference
	 * returned by getTurns stays valid and changes made through it are live.
	 */
	private final List<PersistedTurn> _turns = new ArrayList<>();

	private SessionMetadataV2 _metadata = null;

	/**
	 * Constructor for {@link PersistedConversationV2}.
	 */
	protected PersistedConversationV2() {
		super();
	}

	/**
	 * Conversation turns.
	 */
	public final List<PersistedTurn> getTurns() {
		return _turns;
	}

	/**
	 * Sets the {@link #getTurns()} property.
	 * 
	 * <p>
	 * 	The elements added to the given collection at a later point in time are not part of the property.
	 * </p>
	 * 
	 * @see #getTurns()
	 */
	public PersistedConversationV2 setTurns(List<? extends PersistedTurn> value) {
		internalSetTurns(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTurns()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getTurns()
	 */
	protected final void internalSetTurns(List<? extends PersistedTurn> value) {
		// Rejects a null list. An empty list is accepted and clears all turns.
		if (value == null) 
			throw new IllegalArgumentException("Property 'turns' cannot be null.");
		// Clears first, then copies, so the given list is not kept. Later changes to it do not
		// affect this object.
		this._turns.clear();
		this._turns.addAll(value);
	}

	
	/**
	 * Adds a value to the {@link #getTurns()} property.
	 * 
	 * @see #getTurns()
	 */
	public PersistedConversationV2 addTurn(PersistedTurn value) {
		internalAddTurn(value);
		return this;
	}

	/**
	 * Implementation of {@link #addTurn(PersistedTurn)} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 */
	protected final void internalAddTurn(PersistedTurn value) {
		// Null values are not rejected.
		this._turns.add(value);
	}
	
	/**
	 * Removes a value from the {@link #getTurns()} property.
	 * 
	 * @see #getTurns()
	 */
	public final void removeTurn(PersistedTurn value) {
		// Removes only the first element equal to the value. Nothing happens if no element
		// matches.
		this._turns.remove(value);
	}

	/**
	 * Session metadata.
	 */
	public final SessionMetadataV2 getMetadata() {
		return _metadata;
	}

	/**
	 * Sets the {@link #getMetadata()} property.
	 * 
	 * @see #getMetadata()
	 */
	public PersistedConversationV2 setMetadata(SessionMetadataV2 value) {
		internalSetMetadata(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMetadata()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getMetadata()
	 */
	protected final void internalSetMetadata(SessionMetadataV2 value) {
		this._metadata = value;
	}

	/**
	 * Checks, whether {@link #getMetadata()} has been set to a non-null value.
	 */
	public final boolean hasMetadata() {
		return _metadata != null;
	}

	@Override
	public String jsonType() {
		return PERSISTED_CONVERSATION_V_2__TYPE;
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
			case "turns": return getTurns();
			case "metadata": return getMetadata();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The value is converted into a list of turns, then copied in. Null ends in the
			// IllegalArgumentException above.
			case "turns": internalSetTurns(Conversions.asList(PersistedTurn.class, value)); break;
			case "metadata": internalSetMetadata((SessionMetadataV2) value); break;
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TURNS__PROP,
		METADATA__PROP
	));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.<String>asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static PersistedConversationV2 readPersistedConversationV2(JsonReader in) throws IOException {
		PersistedConversationV2 result = new PersistedConversationV2();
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

		// Write property 'turns'.
		out.name(TURNS__PROP);
		out.beginArray();
		for (PersistedTurn x : getTurns()) {
			// A null element, which addTurn allows, fails here with NullPointerException.
			x.writeTo(out);
		}
		out.endArray();

		// Metadata is left out of the JSON entirely when null, so reading it back leaves it null.
		if (hasMetadata()) {
			// Write property 'metadata'.
			out.name(METADATA__PROP);
			getMetadata().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TURNS__PROP: {
				// Builds a fresh list and sets it in one step, so a repeated "turns" key replaces
				// earlier turns instead of appending to them.
				List<PersistedTurn> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(PersistedTurn.readPersistedTurn(in));
				}
				in.endArray();
				setTurns(newValue);
				break;
			}
			case METADATA__PROP: {
				setMetadata(SessionMetadataV2.readSessionMetadataV2(in));
				break;
			}
			default: {
				super.readField(in, field);
			}
		}
	}

}
