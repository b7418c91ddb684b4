package com.cyrarix.tl.ai.core.provider.openai.messages;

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
 * Streaming event that carries the current state of the response.
 */
public class ResponseLifecycleEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ResponseLifecycleEvent} data type. */
	public static final String RESPONSE_LIFECYCLE_EVENT__TYPE = "ResponseLifecycleEvent";

	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name for {@link #getResponse()}. */
	public static final String RESPONSE__PROP = "response";

	/** Creates a {@link ResponseLifecycleEvent} instance. */
	public static ResponseLifecycleEvent create() {
		return new ResponseLifecycleEvent();
	}

	private String _type = "";
	/**
	 * Null means the event carries no response object; getResponse callers must check hasResponse
	 * first.
	 */
	private ResponseInfo _response = null;

	/**
	 * Creates a {@link ResponseLifecycleEvent} instance.
	 *
	 * @see #create()
	 */
	protected ResponseLifecycleEvent() {
		super();
	}

	/** Value of {@link #getType()}. */
	public final String getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 */
	public ResponseLifecycleEvent setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/** Value of {@link #getResponse()}. */
	public final ResponseInfo getResponse() {
		return _response;
	}

	/**
	 * Setter for {@link #getResponse()}.
	 */
	public ResponseLifecycleEvent setResponse(ResponseInfo value) {
		internalSetResponse(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResponse()}.
	 */
	protected final void internalSetResponse(ResponseInfo value) {
		_response = value;
	}

	/**
	 * Checks, whether {@link #getResponse()} has a value.
	 */
	public final boolean hasResponse() {
		return _response != null;
	}

	@Override
	public String jsonType() {
		return RESPONSE_LIFECYCLE_EVENT__TYPE;
	}

	/** All properties of the type <code>ResponseLifecycleEvent</code> in the order of their declaration. */
	static final List<String> PROPERTIES =
		Collections.unmodifiableList(Arrays.asList(TYPE__PROP, RESPONSE__PROP));

	/** @see #PROPERTIES */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** The transient properties of <code>ResponseLifecycleEvent</code>. */
	static final Set<String> TRANSIENT_PROPERTIES =
		Collections.unmodifiableSet(fillTransientProperties(new HashSet<>()));

	private static Set<String> fillTransientProperties(HashSet<String> result) {
		result.addAll(Arrays.asList());
		return result;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case TYPE__PROP: return getType();
			// This returns the live nested object, not a copy, so changes to it also change this
			// event.
			case RESPONSE__PROP: return getResponse();
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TYPE__PROP: internalSetType((String) value); break;
			// A value that is not a ResponseInfo throws ClassCastException; null is accepted and
			// clears the response.
			case RESPONSE__PROP: internalSetResponse((ResponseInfo) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ResponseLifecycleEvent readResponseLifecycleEvent(JsonReader in) throws IOException {
		ResponseLifecycleEvent result = new ResponseLifecycleEvent();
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
		out.name(TYPE__PROP);
		out.value(getType());
		// When absent, the "response" key is left out, so only "type" is written.
		if (hasResponse()) {
			out.name(RESPONSE__PROP);
			// The nested object is written through its own writeTo, so its optional fields follow
			// its own rules.
			getResponse().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case RESPONSE__PROP: {
				// The nested object is read in full through its own reader, and each of its fields
				// falls back to its own default.
				setResponse(ResponseInfo.readResponseInfo(in));
				break;
			}
			default:
				// Keys not handled here, including any that belong on the nested response, are
				// passed to the base class.
				super.readField(in, field);
				break;
		}
	}

}
