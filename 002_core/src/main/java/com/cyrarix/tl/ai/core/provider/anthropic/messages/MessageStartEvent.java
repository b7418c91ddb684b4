/*
 * Wraps one optional MessageInfo under the JSON key message, null until set. readMessageStartEvent
 * builds an empty instance whose inherited readContent passes each key to readField, which parses
 * message with MessageInfo.readMessageInfo. writeFields writes the key only when a message is
 * present and hands its body to MessageInfo.writeTo.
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

public class MessageStartEvent extends AbstractDataObject implements ReflectiveDataObject {

	public static final String MESSAGE_START_EVENT__TYPE = "MessageStartEvent";

	public static final String MESSAGE__PROP = "message";

	public static MessageStartEvent create() {
		return new MessageStartEvent();
	}

	/**
	 * getMessage returns null until a message is set or read, so check hasMessage before using its
	 * result.
	 */
	private MessageInfo _message = null;

	protected MessageStartEvent() {
		super();
	}

	public final MessageInfo getMessage() {
		return _message;
	}

	public MessageStartEvent setMessage(MessageInfo value) {
		internalSetMessage(value);
		return this;
	}

	protected final void internalSetMessage(MessageInfo value) {
		_message = value;
	}

	public final boolean hasMessage() {
		return _message != null;
	}

	@Override
	public String jsonType() {
		return MESSAGE_START_EVENT__TYPE;
	}

	static final List<String> PROPERTIES;

	static {
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			MESSAGE__PROP));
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
		switch (field) {
			// Unknown names and an unset message both give null.
			case MESSAGE__PROP: return getMessage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The value must be a MessageInfo or null, otherwise ClassCastException; other names
			// are ignored.
			case MESSAGE__PROP: internalSetMessage((MessageInfo) value); break;
		}
	}

	public static MessageStartEvent readMessageStartEvent(JsonReader in) throws IOException {
		MessageStartEvent result = new MessageStartEvent();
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
		// Skipping the key when absent leaves no message entry in the output rather than a null,
		// and avoids calling writeTo on null.
		if (hasMessage()) {
			out.name(MESSAGE__PROP);
			getMessage().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case MESSAGE__PROP: {
				setMessage(MessageInfo.readMessageInfo(in));
				break;
			}
			default: 
				// Keys other than message go to the superclass readField.
				super.readField(in, field);
		}
	}

}
