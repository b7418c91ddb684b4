/*
 * Holds one lock's status (a locked flag plus resource, holder and status-text strings) as a
 * message that can be built in code, accessed by property name, and converted to and from JSON. A
 * fresh instance comes only from create or readLockStatusResponse, because the constructor is
 * protected. Writing goes through writeTo, which hands off to the inherited writeContent, and that
 * in turn uses the writeFields override. Reading builds an empty instance and lets the inherited
 * readContent pass each field name to readField. The reflective get and set use the same
 * property-name constants listed in PROPERTIES.
 */
package com.cyrarix.tl.ai.core.tools.model.messages;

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
 * Status information about a lock.
 */
public class LockStatusResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** The message name for this message. */
	public static final String LOCK_STATUS_RESPONSE__TYPE = "LockStatusResponse";

	public static final String LOCKED__PROP = "locked";

	public static final String RESOURCE__PROP = "resource";

	public static final String HOLDER__PROP = "holder";

	public static final String STATUS_TEXT__PROP = "statusText";

	/** Creates a {@link LockStatusResponse} instance. */
	public static LockStatusResponse create() {
		return new LockStatusResponse();
	}

	/**
	 * Stays false unless set, so JSON that has no "locked" member reads as unlocked.
	 */
	private boolean _locked = false;

	/**
	 * The string properties start as empty strings, so a new instance writes "" for each of them
	 * rather than leaving the member out.
	 */
	private String _resource = "";

	private String _holder = "";

	private String _statusText = "";

	/** @see #properties() */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		LOCKED__PROP, RESOURCE__PROP, HOLDER__PROP, STATUS_TEXT__PROP));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		// Arrays.asList() with no arguments adds nothing, so the set is empty and no property is
		// transient.
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link LockStatusResponse}. */
	protected LockStatusResponse() {
		super();
	}

	/**
	 * Getter for property {@value #LOCKED__PROP}.
	 */
	public final boolean isLocked() {
		return _locked;
	}

	/**
	 * @see #isLocked()
	 */
	public LockStatusResponse setLocked(boolean value) {
		internalSetLocked(value);
		return this;
	}

	/**
	 * Implementation of {@link #setLocked(boolean)} without chain setter call.
	 */
	protected final void internalSetLocked(boolean value) {
		_locked = value;
	}

	/**
	 * Getter for property {@value #RESOURCE__PROP}.
	 */
	public final String getResource() {
		return _resource;
	}

	/**
	 * @see #getResource()
	 */
	public LockStatusResponse setResource(String value) {
		internalSetResource(value);
		return this;
	}

	/**
	 * Implementation of {@link #setResource(String)} without chain setter call.
	 */
	protected final void internalSetResource(String value) {
		_resource = value;
	}

	/**
	 * Getter for property {@value #HOLDER__PROP}.
	 */
	public final String getHolder() {
		return _holder;
	}

	/**
	 * @see #getHolder()
	 */
	public LockStatusResponse setHolder(String value) {
		internalSetHolder(value);
		return this;
	}

	/**
	 * Implementation of {@link #setHolder(String)} without chain setter call.
	 */
	protected final void internalSetHolder(String value) {
		_holder = value;
	}

	/**
	 * Getter for property {@value #STATUS_TEXT__PROP}.
	 */
	public final String getStatusText() {
		return _statusText;
	}

	/**
	 * @see #getStatusText()
	 */
	public LockStatusResponse setStatusText(String value) {
		internalSetStatusText(value);
		return this;
	}

	/**
	 * Implementation of {@link #setStatusText(String)} without chain setter call.
	 */
	protected final void internalSetStatusText(String value) {
		_statusText = value;
	}

	@Override
	public String jsonType() {
		return LOCK_STATUS_RESPONSE__TYPE;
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
			// The primitive is autoboxed, so callers receive a Boolean object.
			case LOCKED__PROP: return isLocked();
			case RESOURCE__PROP: return getResource();
			case HOLDER__PROP: return getHolder();
			case STATUS_TEXT__PROP: return getStatusText();

			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The Boolean cast is unboxed for the primitive setter, so passing null throws
			// NullPointerException and passing a non-Boolean throws ClassCastException; any field
			// name not listed in the switch is ignored.
			case LOCKED__PROP: internalSetLocked((Boolean) value); break;
			case RESOURCE__PROP: internalSetResource((String) value); break;
			case HOLDER__PROP: internalSetHolder((String) value); break;
			case STATUS_TEXT__PROP: internalSetStatusText((String) value); break;

		}
	}

	/** Reads a new instance from the given reader. */
	public static LockStatusResponse readLockStatusResponse(JsonReader in) throws IOException {
		LockStatusResponse result = new LockStatusResponse();
		// Each field present in the JSON overwrites its default, and fields that are absent keep
		// the values from the initializers.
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
		// All four members are written every time, in the same order as PROPERTIES, and none of
		// them is optional.
		out.name("locked");
		out.value(isLocked());
		out.name("resource");
		out.value(getResource());
		out.name("holder");
		out.value(getHolder());
		out.name("statusText");
		out.value(getStatusText());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "locked": {
				// Reading calls the public chain setters, which a subclass can override, whereas
				// the reflective set calls the final internal setters directly; this branch
				// expects a JSON boolean literal.
				setLocked(in.nextBoolean());
				break;
			}
			case "resource": {
				setResource(JsonUtil.nextStringOptional(in));
				break;
			}
			case "holder": {
				setHolder(JsonUtil.nextStringOptional(in));
				break;
			}
			case "statusText": {
				setStatusText(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Any name not matched above goes to the base class, which decides how an unknown
				// member is handled.
				super.readField(in, field);
				break;
		}
	}

}
