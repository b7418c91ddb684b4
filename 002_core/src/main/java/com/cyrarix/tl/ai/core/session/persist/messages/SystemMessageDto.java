package com.cyrarix.tl.ai.core.session.persist.messages;

/**
 * Data object for a system message.
 */
public class SystemMessageDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/**
	 * Creates a {@link SystemMessageDto} instance.
	 *
	 */
	public static SystemMessageDto create() {
		return new SystemMessageDto();
	}

	/**
	 * Defaults to "" so a new message writes an empty content string rather than nothing.
	 */
	private java.lang.String _content = "";

	/** 
	 * Constructor for {@link SystemMessageDto}.
	 */
	protected SystemMessageDto() {
		super();
	}

	/**
	 * Getter for {@link SystemMessageDto#getContent}.
	 * @return The current value.
	 */
	public final java.lang.String getContent() {
		return _content;
	}

	/**
	 * Setter for {@link SystemMessageDto#getContent}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public SystemMessageDto setContent(java.lang.String value) {
		internalSetContent(value);
		return this;
	}

	/** 
	 * Internal setter for {@link SystemMessageDto#getContent}.
	 */
	protected final void internalSetContent(java.lang.String value) {
		_content = value;
	}

	/** 
	 * The type identifier for {@link SystemMessageDto}.
	 */
	public static final java.lang.String SYSTEM_MESSAGE_DTO__TYPE = "SystemMessageDto";

	/** @see #getContent() */
	public static final java.lang.String CONTENT__PROP = "content";

	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		CONTENT__PROP
	));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		
	)));

	@Override
	public String jsonType() {
		return SYSTEM_MESSAGE_DTO__TYPE;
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
			case CONTENT__PROP: return getContent();
		}
		// Returns null for any name other than the content property.
		return null;
	}

	/** 
	 * Generic setter for a property by name.
	 * @see #properties()
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		// Any other name is ignored; a value that is not a String causes a ClassCastException.
		switch (field) {
		case CONTENT__PROP: internalSetContent((java.lang.String) value); break;
		}
	}

	/** 
	 * Reads a new instance of {@link SystemMessageDto} from the given reader.
	 */
	public static SystemMessageDto readSystemMessageDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		SystemMessageDto result = new SystemMessageDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	/** 
	 * Serializes all values of this {@link SystemMessageDto} instance.
	 */
	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		out.name(CONTENT__PROP);
		// Written even when null, because content is a plain string with no presence test.
		out.value(getContent());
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
			// A JSON null read here replaces the "" default with null.
			case CONTENT__PROP: setContent(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			default: super.readField(in, field);
		}
	}

}
