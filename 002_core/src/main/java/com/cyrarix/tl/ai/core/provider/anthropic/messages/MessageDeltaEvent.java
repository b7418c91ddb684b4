/*
 * Pairs an optional MessageDeltaInfo under key delta with an optional UsageInfo under key usage,
 * both null until set. readMessageDeltaEvent builds an empty instance, and the inherited
 * readContent passes each key to readField, which hands parsing of each nested object to that
 * type's own reader. On output, writeFields writes a nested object only when present, so an unset
 * part is left out instead of written as null.
 */
package com.cyrarix.tl.ai.core.provider.anthropic.messages;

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

public class MessageDeltaEvent extends AbstractDataObject implements ReflectiveDataObject {

	public static final String MESSAGE_DELTA_EVENT__TYPE = "MessageDeltaEvent";

	public static final String DELTA__PROP = "delta";
	public static final String USAGE__PROP = "usage";

	public static MessageDeltaEvent create() {
		return new MessageDeltaEvent();
	}

	/**
	 * Null means absent; hasDelta and hasUsage test this, and writeFields relies on them to skip
	 * the key.
	 */
	private MessageDeltaInfo _delta = null;

	private UsageInfo _usage = null;

	protected MessageDeltaEvent() {
		super();
	}

	public final MessageDeltaInfo getDelta() {
		return _delta;
	}

	public MessageDeltaEvent setDelta(MessageDeltaInfo value) {
		internalSetDelta(value);
		return this;
	}

	protected final void internalSetDelta(MessageDeltaInfo value) {
		_delta = value;
	}

	public final boolean hasDelta() {
		return _delta != null;
	}

	public final UsageInfo getUsage() {
		return _usage;
	}

	public MessageDeltaEvent setUsage(UsageInfo value) {
		internalSetUsage(value);
		return this;
	}

	protected final void internalSetUsage(UsageInfo value) {
		_usage = value;
	}

	public final boolean hasUsage() {
		return _usage != null;
	}

	@Override
	public String jsonType() {
		return MESSAGE_DELTA_EVENT__TYPE;
	}

	static final List<String> PROPERTIES;

	static {
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			DELTA__PROP,
			USAGE__PROP));
	}

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Object get(String field) {
		// Returns the nested object itself, or null both for an unset part and for an unknown
		// name.
		switch (field) {
			case DELTA__PROP: return getDelta();
			case USAGE__PROP: return getUsage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Values must be of the nested type or null, otherwise ClassCastException; unknown
			// names are ignored.
			case DELTA__PROP: internalSetDelta((MessageDeltaInfo) value); break;
			case USAGE__PROP: internalSetUsage((UsageInfo) value); break;
		}
	}

	public static MessageDeltaEvent readMessageDeltaEvent(JsonReader in) throws IOException {
		MessageDeltaEvent result = new MessageDeltaEvent();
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
		// Checked so a missing part is omitted; calling getDelta().writeTo on null would throw
		// NullPointerException.
		if (hasDelta()) {
			out.name(DELTA__PROP);
			getDelta().writeTo(out);
		}
		if (hasUsage()) {
			out.name(USAGE__PROP);
			getUsage().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case DELTA__PROP: {
				// Replaces any delta already read, so a repeated key keeps the last value.
				setDelta(MessageDeltaInfo.readMessageDeltaInfo(in));
				break;
			}
			case USAGE__PROP: {
				setUsage(UsageInfo.readUsageInfo(in));
				break;
			}
			default: 
				super.readField(in, field);
		}
	}

}
