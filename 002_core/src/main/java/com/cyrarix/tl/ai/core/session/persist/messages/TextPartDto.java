package com.cyrarix.tl.ai.core.session.persist.messages;

/**
 * Part for plain text content with optional citations.
 */
public class TextPartDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/**
	 * Creates a {@link TextPartDto} instance.
	 *
	 */
	public static TextPartDto create() {
		return new TextPartDto();
	}

	private java.lang.String _text = "";

	/**
	 * Final list filled in place by the setters; the getter hands out this same live list.
	 */
	private final java.util.List<CitationDto> _citations = new java.util.ArrayList<>();

	/** 
	 * Constructor for {@link TextPartDto}.
	 */
	protected TextPartDto() {
		super();
	}

	/**
	 * Getter for {@link TextPartDto#getText}.
	 * @return The current value.
	 */
	public final java.lang.String getText() {
		return _text;
	}

	/**
	 * Setter for {@link TextPartDto#getText}.
	 *
	 * @param value The new property value. May be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public TextPartDto setText(java.lang.String value) {
		internalSetText(value);
		return this;
	}

	/** 
	 * Internal setter for {@link TextPartDto#getText}.
	 */
	protected final void internalSetText(java.lang.String value) {
		_text = value;
	}

	/**
	 * Getter for {@link TextPartDto#getCitations}.
	 * @return The current value.
	 */
	public final java.util.List<CitationDto> getCitations() {
		return _citations;
	}

	/**
	 * Setter for {@link TextPartDto#getCitations}.
	 *
	 * @param value The new property value. May not be <code>null</code>.
	 * @return This instance, for call chaining.
	 */
	public TextPartDto setCitations(java.util.List<? extends CitationDto> value) {
		internalSetCitations(value);
		return this;
	}

	/** 
	 * Internal setter for {@link TextPartDto#getCitations}.
	 */
	protected final void internalSetCitations(java.util.List<? extends CitationDto> value) {
		// Unlike the approved tools setter of the session metadata, this checks for null before
		// clearing, so a rejected call leaves the existing citations unchanged.
		if (value == null) {
			throw new IllegalArgumentException("Property 'citations' cannot be null.");
		}
		if (value == _citations) {
			return;
		}
		_citations.clear();
		_citations.addAll(value);
	}

	/**
	 * Appends elements to {@link #getCitations()}.
	 *
	 * @param value The value to append.
	 * @return This instance, for call chaining.
	 */
	public TextPartDto addCitation(CitationDto value) {
		internalAddCitation(value);
		return this;
	}

	/** 
	 * Internal adder for {@link TextPartDto#getCitations}.
	 */
	protected final void internalAddCitation(CitationDto value) {
		// No null check: a null citation is accepted here and then fails when written, because
		// writing calls writeTo on each element.
		_citations.add(value);
	}

	/** 
	 * Removes elements from {@link #getCitations()}.
	 *
	 * @param value The value to remove.
	 */
	public final void removeCitation(CitationDto value) {
		// Removes the first equal citation only.
		_citations.remove(value);
	}

	/** 
	 * The type identifier for {@link TextPartDto}.
	 */
	public static final java.lang.String TEXT_PART_DTO__TYPE = "TextPartDto";

	/** @see #getText() */
	public static final java.lang.String TEXT__PROP = "text";

	/** @see #getCitations() */
	public static final java.lang.String CITATIONS__PROP = "citations";

	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
		TEXT__PROP,
		CITATIONS__PROP
	));

	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
		
	)));

	@Override
	public String jsonType() {
		return TEXT_PART_DTO__TYPE;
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
			case TEXT__PROP: return getText();
			case CITATIONS__PROP: return getCitations();
		}
		return null;
	}

	/** 
	 * Generic setter for a property by name.
	 * @see #properties()
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch (field) {
		case TEXT__PROP: internalSetText((java.lang.String) value); break;
		// The incoming value is converted to a list of citation objects, then copied in; a null
		// value would reach the null check in the internal setter.
		case CITATIONS__PROP: internalSetCitations(de.haumacher.msgbuf.util.Conversions.asList(CitationDto.class, (Object) value)); break;
		}
	}

	/** 
	 * Reads a new instance of {@link TextPartDto} from the given reader.
	 */
	public static TextPartDto readTextPartDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		TextPartDto result = new TextPartDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	/** 
	 * Serializes all values of this {@link TextPartDto} instance.
	 */
	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		super.writeFields(out);
		out.name(TEXT__PROP);
		out.value(getText());
		out.name(CITATIONS__PROP);
		out.beginArray();
		// Citations are written in list order as nested objects; an empty list still produces an
		// empty array.
		for (CitationDto x : getCitations()) {
			x.writeTo(out);
		}
		out.endArray();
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
			case TEXT__PROP: setText(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in)); break;
			case CITATIONS__PROP: {
				java.util.List<CitationDto> newValue = new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Each array element must be a citation object; the whole array replaces the
					// previous citations once it has been fully read.
					newValue.add(CitationDto.readCitationDto(in));
				}
				in.endArray();
				setCitations(newValue);
				break;
			}
			default: super.readField(in, field);
		}
	}

}
