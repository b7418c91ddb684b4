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
 * Information about something blocking deletion.
 */
public class DeletionBlocker extends AbstractDataObject implements ReflectiveDataObject{

	/**
	 * The message type name.
	 */
	public static final String DELETION_BLOCKER__TYPE = "DeletionBlocker";

	/** @see #getReason() */
	public static final String REASON__PROP = "reason";

	/** @see #getDetails() */
	public static final String DETAILS__PROP = "details";

	/**
	 * Creates a {@link DeletionBlocker} instance.
	 */
	public static DeletionBlocker create() {
		return new DeletionBlocker();
	}

	/**
	 * Creates a configuration initialized with default values.
	 */
	protected DeletionBlocker() {
		// Use factory method DeletionBlocker.create() to create instances of this type.
	}

	/**
	 * Empty string rather than null, so a new blocker writes JSON strings for both properties.
	 */
	private String _reason = "";

	private String _details = "";

	/**
	 * Why this element blocks deletion.
	 */
	public final String getReason() {
		return _reason;
	}

	/**
	 * @see #getReason()
	 */
	public DeletionBlocker setReason(String value) {
		internalSetReason(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getReason()} without chain call utility.
	 * 
	 * @see #getReason()
	 */
	protected final void internalSetReason(String value) {
		_reason = value;
	}

	/**
	 * Details about the blocker.
	 */
	public final String getDetails() {
		return _details;
	}

	/**
	 * @see #getDetails()
	 */
	public DeletionBlocker setDetails(String value) {
		internalSetDetails(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDetails()} without chain call utility.
	 * 
	 * @see #getDetails()
	 */
	protected final void internalSetDetails(String value) {
		_details = value;
	}

	@Override
	public String jsonType() {
		return DELETION_BLOCKER__TYPE;
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		"reason",
		"details"));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		// No property is transient; both reason and details are always written.
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case "reason": return getReason();
			case "details": return getDetails();
		}
		// Unknown property names yield null.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch(field) {
			// The cast fails with ClassCastException for a non-string value; null is accepted and
			// stored.
			case "reason": internalSetReason((String) value); break;
			case "details": internalSetDetails((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static DeletionBlocker readDeletionBlocker(JsonReader in) throws IOException {
		DeletionBlocker result = new DeletionBlocker();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields first, then reason and details in declaration order.
		super.writeFields(out);
		// Write field 'reason'.
		out.name("reason");
		out.value(getReason());
		// Write field 'details'.
		out.name("details");
		out.value(getDetails());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "reason": {
				// JSON null is accepted and stored as null.
				setReason(JsonUtil.nextStringOptional(in));
				break;
			}
			case "details": {
				setDetails(JsonUtil.nextStringOptional(in));
				break;
			}
			// Unknown names are left to the superclass.
			default: super.readField(in, field);
		}
	}

}
