package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Persisted representation of a user message.
 */
public class UserMessageDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifies the type of {@link UserMessageDto} in JSON. See {@link UserMessageDto#jsonType()}. */
	public static final String USER_MESSAGE_DTO__TYPE = "UserMessageDto";

	/** Property name of {@link #getContent()}. */
	public static final String CONTENT__PROP = "content";

	/** Property name of {@link #getOrigin()}. */
	public static final String ORIGIN__PROP = "origin";


	/**
	 * The list instance is final; setContent replaces its elements in place, so references
	 * returned by getContent() keep reflecting later changes.
	 */
	private final List<PersistedContent> _content = new ArrayList<>();

	private String _origin = "";

	/**
	 * Creates a {@link UserMessageDto} instance.
	 */
	public static UserMessageDto create() {
		return new UserMessageDto();
	}

	/**
	 * Creates a new {@link UserMessageDto}.
	 */
	protected UserMessageDto() {
		super();
	}

	/**
	 * The content parts of the user message.
	 */
	public final List<PersistedContent> getContent() {
		return _content;
	}

	/**
	 * The content parts of the user message.
	 */
	public UserMessageDto setContent(List<? extends PersistedContent> value) {
		internalSetContent(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContent()}.
	 * 
	 * <p>
	 * Works on all values without conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setContent(List)
	 */
	protected final void internalSetContent(List<? extends PersistedContent> value) {
		// Only the list itself is checked for null; its elements are copied without checks.
		if (value == null) {
			throw new IllegalArgumentException("Property 'content' cannot be null.");
		}
		// Clearing first means passing this object's own content list leaves it empty.
		_content.clear();
		_content.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getContent()} list.
	 *
	 * @see #getContent()
	 */
	public UserMessageDto addContent(PersistedContent value) {
		internalAddContent(value);
		return this;
	}

	/**
	 * Internal modifier for adding a value to the {@link #getContent()} list.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #addContent(PersistedContent)
	 */
	protected final void internalAddContent(PersistedContent value) {
		_content.add(value);
	}

	/**
	 * Remove a value from the {@link #getContent()} list.
	 *
	 * @see #getContent()
	 */
	public final void removeContent(PersistedContent value) {
		_content.remove(value);
	}

	/**
	 * Origin of the user message.
	 */
	public final String getOrigin() {
		return _origin;
	}

	/**
	 * Origin of the user message.
	 */
	public UserMessageDto setOrigin(String value) {
		internalSetOrigin(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOrigin()}.
	 * 
	 * <p>
	 * Works on all values without checks and conversions. <b>Do only use</b> if you absolutely know what you are doing.
	 * </p>
	 *
	 * @see #setOrigin(String)
	 */
	protected final void internalSetOrigin(String value) {
		_origin = value;
	}

	@Override
	public String jsonType() {
		return USER_MESSAGE_DTO__TYPE;
	}

	/**
	 * All properties of {@link UserMessageDto} in the canonical order used for serialization.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		CONTENT__PROP,
		ORIGIN__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		switch (property) {
			case CONTENT__PROP: return getContent();
			case ORIGIN__PROP: return getOrigin();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			// The raw value is converted to a typed list before being copied; a null value is
			// rejected by internalSetContent.
			case CONTENT__PROP: internalSetContent(Conversions.asList(PersistedContent.class, value)); break;
			case ORIGIN__PROP: internalSetOrigin((String) value); break;
		}
	}

	/** Creates a {@link UserMessageDto} from JSON data. */
	public static UserMessageDto readUserMessageDto(JsonReader in) throws IOException {
		UserMessageDto result = new UserMessageDto();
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
		// Content is written as an array even when it is empty.
		out.name(CONTENT__PROP);
		out.beginArray();
		for (PersistedContent x : getContent()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(ORIGIN__PROP);
		out.value(getOrigin());
	}

	@Override
	protected void readField(JsonReader in, String name) throws IOException {
		switch (name) {
			case CONTENT__PROP: {
				// The setter is called only after the array has been read completely, so content
				// is replaced all at once.
				List<PersistedContent> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(PersistedContent.readPersistedContent(in));
				}
				in.endArray();
				setContent(newValue);
				break;
			}
			case ORIGIN__PROP: {
				setOrigin(JsonUtil.nextStringOptional(in));
				break;
			}
			// Unrecognized fields are handed to the superclass.
			default:
				super.readField(in, name);
		}
	}

}
