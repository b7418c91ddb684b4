package com.cyrarix.tl.ai.core.session.persist.messages;

/**
 * Part recording a system event, given by its type and details.
 */
public class SystemPartDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/**
	 * Creates a {@link SystemPartDto} instance.
	 *
	 */
	public static SystemPartDto create() {
		return new SystemPartDto();
	}

	/**
	 * Both properties default to "" so a fresh part writes empty strings, not nulls.
	 */
	private java.lang.String _eventType = "";

	/**
	 * Details are kept as one opaque string; their structure is not interpreted by this class.
	 */
	private java.lang.String _details = "";

	/** 
	 * Constructor for {@link SystemPartDto}.
	 */
	protected SystemPartDto() {
		super();
	}

	/**
	 * Getter for {@link SystemPartDto#getEventType}.
	 * @return The current value.
	 */
	public final java.lang.String getEventType() {
		return _eventType;
	}

	/**
	 * Setter for {@link SystemPartDto#getEventType}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SystemPartDto setEventType(java.lang.String value) {
		internalSetEventType(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SystemPartDto#getEventType}.
	 */
	protected final void internalSetEventType(java.lang.String value) {
		_eventType = value;
	}

	/**
	 * Getter for {@link SystemPartDto#getDetails}.
	 * @return The current value.
	 */
	public final java.lang.String getDetails() {
		return _details;
	}

	/**
	 * Setter for {@link SystemPartDto#getDetails}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SystemPartDto setDetails(java.lang.String value) {
		internalSetDetails(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SystemPartDto#getDetails}.
	 */
	protected final void internalSetDetails(java.lang.String value) {
		_details = value;
	}

	/** 
	 * The type identifier for {@link SystemPartDto}.
	 */
	public static final java.lang.String SYSTEM_PART_DTO__TYPE = "SystemPartDto";

	/** @see #getEventType() */
	public static final java.lang.String EVENT_TYPE__PROP = "eventType";

	/** @see #getDetails() */
	public static final java.lang.String DETAILS__PROP = "details";

	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		EVENT_TYPE__PROP,
		DETAILS__PROP
	));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		
	)));

	@Override
	public String jsonType() {
		return SYSTEM_PART_DTO__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/** 
	 * Generic getter for a property by name.
	 * @see #properties()
	 */
	public Object get(String field) {
		switch (field) {
			case EVENT_TYPE__PROP: return getEventType();
			case DETAILS__PROP: return getDetails();
		}
		// Names other than the two properties give null.
		return null;
	}

	/** 
	 * Generic setter for a property by name.
	 * @see #properties()
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		// Unknown names are ignored; a value that is not a String causes a ClassCastException.
		switch (field) {
		case EVENT_TYPE__PROP: internalSetEventType((java.lang.String) value); break;
		case DETAILS__PROP: internalSetDetails((java.lang.String) value); break;
		}
	}

	/** 
	 * Reads a new instance of {@link SystemPartDto} from the given reader.
	 */
	public static SystemPartDto readSystemPartDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		SystemPartDto result = new SystemPartDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	/** 
	 * Serializes all values of this {@link SystemPartDto} instance.
	 */
	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		// Both keys are always written, even for null values.
		out.name(EVENT_TYPE__PROP);
		out.value(getEventType());
		out.name(DETAILS__PROP);
		out.value(getDetails());
	}

	/** 
	 * Parses a JSON structure from the given reader an initializes the corresponding properties in this instance.
	 *
	 * @param in The JSON source to read from.
	 * @param field The field that was read already.
	 */
	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			// Values read may be null and then replace the "" defaults.
			case EVENT_TYPE__PROP: setEventType(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case DETAILS__PROP: setDetails(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			default: super.readField(in, field);
		}
	}

}
