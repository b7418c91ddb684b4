/*
 * Wraps one optional StreamErrorInfo under the JSON key error, null until set. An instance comes
 * either from create() with setError or from readStreamErrorEvent, whose inherited readContent
 * hands the error key to readField, which parses it with StreamErrorInfo.readStreamErrorInfo.
 * writeFields emits the key only when an error object is present.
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

public class StreamErrorEvent extends AbstractDataObject implements ReflectiveDataObject {

	public static final String STREAM_ERROR_EVENT__TYPE = "StreamErrorEvent";

	public static final String ERROR__PROP = "error";

	public static StreamErrorEvent create() {
		return new StreamErrorEvent();
	}

	/**
	 * Null means no error object was set or read; hasError reports this.
	 */
	private StreamErrorInfo _error = null;

	protected StreamErrorEvent() {
		super();
	}

	public final StreamErrorInfo getError() {
		return _error;
	}

	public StreamErrorEvent setError(StreamErrorInfo value) {
		internalSetError(value);
		return this;
	}

	protected final void internalSetError(StreamErrorInfo value) {
		_error = value;
	}

	/**
	 * writeFields uses this to decide whether to write the key.
	 */
	public final boolean hasError() {
		return _error != null;
	}

	@Override
	public String jsonType() {
		return STREAM_ERROR_EVENT__TYPE;
	}

	static final List<String> PROPERTIES;

	static {
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			ERROR__PROP));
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
			// Returns the nested object, or null when it is unset or the name is unknown.
			case ERROR__PROP: return getError();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Requires a StreamErrorInfo or null; other types throw ClassCastException, and
			// unknown names are ignored.
			case ERROR__PROP: internalSetError((StreamErrorInfo) value); break;
		}
	}

	public static StreamErrorEvent readStreamErrorEvent(JsonReader in) throws IOException {
		StreamErrorEvent result = new StreamErrorEvent();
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
		if (hasError()) {
			out.name(ERROR__PROP);
			getError().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case ERROR__PROP: {
				// A repeated error key replaces the earlier object.
				setError(StreamErrorInfo.readStreamErrorInfo(in));
				break;
			}
			default: 
				// Keys other than error go to the superclass readField.
				super.readField(in, field);
		}
	}

}
