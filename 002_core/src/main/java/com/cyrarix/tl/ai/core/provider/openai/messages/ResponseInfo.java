package com.cyrarix.tl.ai.core.provider.openai.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import com.cyrarix.tl.ai.core.provider.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of a response; usage and error are kept as raw JSON values, so their inner structure is
 * not checked here.
 */
public class ResponseInfo extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ResponseInfo} data type. */
	public static final String RESPONSE_INFO__TYPE = "ResponseInfo";

	/** Property name for {@link #getId()}. */
	public static final String ID__PROP = "id";

	/** Property name for {@link #getModel()}. */
	public static final String MODEL__PROP = "model";

	/** Property name for {@link #getStatus()}. */
	public static final String STATUS__PROP = "status";

	/** Property name for {@link #getUsage()}. */
	public static final String USAGE__PROP = "usage";

	/** Property name for {@link #getError()}. */
	public static final String ERROR__PROP = "error";

	/** Creates a {@link ResponseInfo} instance. */
	public static ResponseInfo create() {
		return new ResponseInfo();
	}

	private String _id = "";
	private String _model = "";
	/**
	 * Only the empty default is known here; nothing in this class limits which status strings are
	 * accepted.
	 */
	private String _status = "";
	/**
	 * Null means absent; hasUsage checks exactly this, and writeFields skips the key while it is
	 * null.
	 */
	private Object _usage = null;
	/**
	 * As with usage, null means no error was reported, and the key is left out when writing.
	 */
	private Object _error = null;

	/**
	 * Creates a {@link ResponseInfo} instance.
	 *
	 * @see #create()
	 */
	protected ResponseInfo() {
		super();
	}

	/** Value of {@link #getId()}. */
	public final String getId() {
		return _id;
	}

	/**
	 * Setter for {@link #getId()}.
	 */
	public ResponseInfo setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()}.
	 */
	protected final void internalSetId(String value) {
		_id = value;
	}

	/** Value of {@link #getModel()}. */
	public final String getModel() {
		return _model;
	}

	/**
	 * Setter for {@link #getModel()}.
	 */
	public ResponseInfo setModel(String value) {
		internalSetModel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getModel()}.
	 */
	protected final void internalSetModel(String value) {
		_model = value;
	}

	/** Value of {@link #getStatus()}. */
	public final String getStatus() {
		return _status;
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	public ResponseInfo setStatus(String value) {
		internalSetStatus(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getStatus()}.
	 */
	protected final void internalSetStatus(String value) {
		_status = value;
	}

	/**
	 * Raw JSON value of the usage information.
	 */
	public final Object getUsage() {
		return _usage;
	}

	/**
	 * Setter for {@link #getUsage()}.
	 */
	public ResponseInfo setUsage(Object value) {
		internalSetUsage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUsage()}.
	 */
	protected final void internalSetUsage(Object value) {
		_usage = value;
	}

	/**
	 * Checks, whether {@link #getUsage()} has a value.
	 */
	public final boolean hasUsage() {
		return _usage != null;
	}

	/**
	 * Raw JSON value of the error information.
	 */
	public final Object getError() {
		return _error;
	}

	/**
	 * Setter for {@link #getError()}.
	 */
	public ResponseInfo setError(Object value) {
		internalSetError(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getError()}.
	 */
	protected final void internalSetError(Object value) {
		_error = value;
	}

	/**
	 * Checks, whether {@link #getError()} has a value.
	 */
	public final boolean hasError() {
		return _error != null;
	}

	@Override
	public String jsonType() {
		return RESPONSE_INFO__TYPE;
	}

	/** All properties of the type <code>ResponseInfo</code> in the order of their declaration. */
	static final List<String> PROPERTIES =
		Collections.unmodifiableList(Arrays.asList(ID__PROP, MODEL__PROP, STATUS__PROP, USAGE__PROP, ERROR__PROP));

	/** @see #PROPERTIES */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** The transient properties of <code>ResponseInfo</code>. */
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
			case ID__PROP: return getId();
			case MODEL__PROP: return getModel();
			case STATUS__PROP: return getStatus();
			case USAGE__PROP: return getUsage();
			case ERROR__PROP: return getError();
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case ID__PROP: internalSetId((String) value); break;
			case MODEL__PROP: internalSetModel((String) value); break;
			case STATUS__PROP: internalSetStatus((String) value); break;
			// Usage and error accept any Object with no cast, because they hold untyped JSON
			// values.
			case USAGE__PROP: internalSetUsage(value); break;
			case ERROR__PROP: internalSetError(value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ResponseInfo readResponseInfo(JsonReader in) throws IOException {
		ResponseInfo result = new ResponseInfo();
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
		out.name(ID__PROP);
		out.value(getId());
		out.name(MODEL__PROP);
		out.value(getModel());
		out.name(STATUS__PROP);
		out.value(getStatus());
		// Absent raw values are left out entirely, so a JSON null read for these fields is not
		// written back as null.
		if (hasUsage()) {
			out.name(USAGE__PROP);
			// writeJsonValue writes the stored object as a JSON value; it is meant for the objects
			// nextJsonValue produces.
			JsonUtil.writeJsonValue(out, getUsage());
		}
		if (hasError()) {
			out.name(ERROR__PROP);
			JsonUtil.writeJsonValue(out, getError());
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case MODEL__PROP: {
				setModel(JsonUtil.nextStringOptional(in));
				break;
			}
			case STATUS__PROP: {
				setStatus(JsonUtil.nextStringOptional(in));
				break;
			}
			case USAGE__PROP: {
				// The whole JSON subtree is read as a generic value, so later changes to the usage
				// shape do not break reading.
				setUsage(JsonUtil.nextJsonValue(in));
				break;
			}
			case ERROR__PROP: {
				// A JSON null here stores null, so hasError stays false after reading.
				setError(JsonUtil.nextJsonValue(in));
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
