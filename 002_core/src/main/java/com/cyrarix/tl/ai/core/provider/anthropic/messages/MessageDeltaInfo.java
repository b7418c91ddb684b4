/*
 * Holds a single string under the JSON key stop_reason, starting as an empty string.
 * readMessageDeltaInfo fills it through readField, as when MessageDeltaEvent parses its delta key,
 * and writeFields always emits the key, even when empty.
 */
package com.cyrarix.tl.ai.core.provider.anthropic.messages;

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

public class MessageDeltaInfo extends AbstractDataObject implements ReflectiveDataObject {

	public static final String MESSAGE_DELTA_INFO__TYPE = "MessageDeltaInfo";

	public static final String STOP_REASON__PROP = "stop_reason";

	public static MessageDeltaInfo create() {
		return new MessageDeltaInfo();
	}

	/**
	 * Defaults to "" so a delta without stop_reason reads back as empty rather than null;
	 * setStopReason(null) still stores null.
	 */
	private String _stopReason = "";

	protected MessageDeltaInfo() {
		super();
	}

	public final String getStopReason() {
		return _stopReason;
	}

	/**
	 * Returns this for chaining, e.g. MessageDeltaInfo.create().setStopReason(r).
	 */
	public MessageDeltaInfo setStopReason(String value) {
		internalSetStopReason(value);
		return this;
	}

	protected final void internalSetStopReason(String value) {
		_stopReason = value;
	}

	@Override
	public String jsonType() {
		return MESSAGE_DELTA_INFO__TYPE;
	}

	static final List<String> PROPERTIES;

	static {
		// Single entry; it must stay in step with get, set, readField and writeFields if
		// properties are added.
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			STOP_REASON__PROP));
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
		// Unknown names give null; a null name throws NullPointerException from the string switch.
		switch (field) {
			case STOP_REASON__PROP: return getStopReason();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case STOP_REASON__PROP: internalSetStopReason((String) value); break;
		}
	}

	public static MessageDeltaInfo readMessageDeltaInfo(JsonReader in) throws IOException {
		MessageDeltaInfo result = new MessageDeltaInfo();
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
		// Written unconditionally, so the output always carries stop_reason.
		out.name(STOP_REASON__PROP);
		out.value(getStopReason());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case STOP_REASON__PROP: {
				setStopReason(JsonUtil.nextStringOptional(in));
				break;
			}
			default: 
				// Other keys go to the superclass readField.
				super.readField(in, field);
		}
	}

}
