/*
 * Holds one persisted thinking segment as three strings: visible text, a continuity token and the
 * provider that token belongs to. It maps these to and from JSON through the msgbuf data-object
 * base class. Instances come from create() or readThinkingPartDto, and the setters return this so
 * calls can be chained. Properties can be reached through the typed getters and setters or through
 * the reflective get/set keyed by the *__PROP names. writeFields emits all three properties in
 * PROPERTIES order, and readField maps each name back to its setter.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

import java.util.List;
import java.util.Set;

public class ThinkingPartDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	public static final String THINKING_PART_DTO__TYPE = "ThinkingPartDto";

	/**
	 * Full factory for new instances.
	 */
	public static ThinkingPartDto create() {
		return new ThinkingPartDto();
	}

	/**
	 * All three fields start as empty strings, so a getter returns null only after null has been
	 * set explicitly.
	 */
	private String _text = "";

	private String _continuityToken = "";

	private String _provider = "";

	/**
	 * @see getText()
	 */
	public static final String TEXT__PROP = "text";

	/**
	 * @see getContinuityToken()
	 */
	public static final String CONTINUITY_TOKEN__PROP = "continuityToken";

	/**
	 * @see getProvider()
	 */
	public static final String PROVIDER__PROP = "provider";

	/**
	 * Keep this list in the same order as writeFields emits the properties when adding or renaming
	 * one.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(TEXT__PROP, CONTINUITY_TOKEN__PROP, PROVIDER__PROP));

	/**
	 * Empty, so no property is marked transient.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());

	/**
	 * Creates a {@link ThinkingPartDto} instance.
	 */
	protected ThinkingPartDto() {
		super();
	}

	/**
	 * Visible thinking text.
	 */
	public final String getText() {
		return _text;
	}

	/**
	 * Setter for {@link #getText()}.
	 */
	public ThinkingPartDto setText(String value) {
		internalSetText(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getText()} without chain call utilities.
	 */
	protected final void internalSetText(String value) {
		_text = value;
	}

	/**
	 * Provider continuity token.
	 */
	public final String getContinuityToken() {
		return _continuityToken;
	}

	/**
	 * Setter for {@link #getContinuityToken()}.
	 */
	public ThinkingPartDto setContinuityToken(String value) {
		internalSetContinuityToken(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContinuityToken()} without chain call utilities.
	 */
	protected final void internalSetContinuityToken(String value) {
		_continuityToken = value;
	}

	/**
	 * Provider the continuity token belongs to.
	 */
	public final String getProvider() {
		return _provider;
	}

	/**
	 * Setter for {@link #getProvider()}.
	 */
	public ThinkingPartDto setProvider(String value) {
		internalSetProvider(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getProvider()} without chain call utilities.
	 */
	protected final void internalSetProvider(String value) {
		_provider = value;
	}

	@Override
	public String jsonType() {
		return THINKING_PART_DTO__TYPE;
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
		// A String switch throws NullPointerException for a null field; any unknown name falls
		// through to return null.
		switch (field) {
			case TEXT__PROP: return getText();
			case CONTINUITY_TOKEN__PROP: return getContinuityToken();
			case PROVIDER__PROP: return getProvider();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Uses the final internal setters, so a subclass override of a public setter is not called
		// here, unlike in readField. A non-String value throws ClassCastException, and unknown
		// names are ignored.
		switch (field) {
			case TEXT__PROP: internalSetText((String) value); break;
			case CONTINUITY_TOKEN__PROP: internalSetContinuityToken((String) value); break;
			case PROVIDER__PROP: internalSetProvider((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ThinkingPartDto readThinkingPartDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		ThinkingPartDto result = new ThinkingPartDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link ThinkingPartDto} to the given writer.
	 */
	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		// Superclass fields are written first, then all three properties whether or not they are
		// empty; a fresh instance writes text, continuityToken and provider each as "".
		super.writeFields(out);
		{
			out.name(TEXT__PROP);
			out.value(getText());
		}
		{
			out.name(CONTINUITY_TOKEN__PROP);
			out.value(getContinuityToken());
		}
		{
			out.name(PROVIDER__PROP);
			out.value(getProvider());
		}
	}

	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		// Known names are stored through the public setters, and unknown names go to the
		// superclass reader.
		switch (field) {
			case TEXT__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setText(value); 
				break;
			}
			case CONTINUITY_TOKEN__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setContinuityToken(value); 
				break;
			}
			case PROVIDER__PROP: {
				String value;
				value = de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in);
				setProvider(value); 
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
