package com.cyrarix.tl.ai.core.session.persist.messages;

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
 * Flat record for one piece of message content, serialized to JSON with msgbuf. Every property is
 * a plain string, so which fields matter depends on the type value held in the type property. The
 * class itself enforces no such pairing.
 */
public class PersistedContent extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link PersistedContent}. */
	public static final String PERSISTED_CONTENT__TYPE = "PersistedContent";

	/** Property name of {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name of {@link #getText()}. */
	public static final String TEXT__PROP = "text";

	/** Property name of {@link #getContinuityToken()}. */
	public static final String CONTINUITY_TOKEN__PROP = "continuityToken";

	/** Property name of {@link #getProvider()}. */
	public static final String PROVIDER__PROP = "provider";

	/** Property name of {@link #getToolCallId()}. */
	public static final String TOOL_CALL_ID__PROP = "toolCallId";

	/** Property name of {@link #getToolName()}. */
	public static final String TOOL_NAME__PROP = "toolName";

	/** Property name of {@link #getArguments()}. */
	public static final String ARGUMENTS__PROP = "arguments";

	/** Property name of {@link #getUrl()}. */
	public static final String URL__PROP = "url";

	/** Property name of {@link #getData()}. */
	public static final String DATA__PROP = "data";

	/** Property name of {@link #getMediaType()}. */
	public static final String MEDIA_TYPE__PROP = "mediaType";

	/**
	 * Creates a {@link PersistedContent} instance.
	 */
	public static PersistedContent create() {
		return new PersistedContent();
	}

	/**
	 * All string properties start as the empty string rather than null, so a fresh instance writes
	 * "" for each field instead of a JSON null.
	 */
	private String _type = "";

	private String _text = "";

	private String _continuityToken = "";

	private String _provider = "";

	private String _toolCallId = "";

	private String _toolName = "";

	private String _arguments = "";

	private String _url = "";

	private String _data = "";

	private String _mediaType = "";

	/**
	 * Constructor for {@link PersistedContent}.
	 */
	protected PersistedContent() {
		super();
	}

	/**
	 * Content type.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * Sets the {@link #getType()} property.
	 * 
	 * @see #getType()
	 */
	public PersistedContent setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		// No null check here. A null passed to a setter, or read from JSON by the optional-string
		// reader, is stored as is, and getters may then return null.
		this._type = value;
	}

	/**
	 * Text content.
	 */
	public final String getText() {
		return _text;
	}

	/**
	 * Sets the {@link #getText()} property.
	 * 
	 * @see #getText()
	 */
	public PersistedContent setText(String value) {
		internalSetText(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getText()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getText()
	 */
	protected final void internalSetText(String value) {
		this._text = value;
	}

	/**
	 * Provider-specific continuity token.
	 */
	public final String getContinuityToken() {
		return _continuityToken;
	}

	/**
	 * Sets the {@link #getContinuityToken()} property.
	 * 
	 * @see #getContinuityToken()
	 */
	public PersistedContent setContinuityToken(String value) {
		internalSetContinuityToken(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContinuityToken()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getContinuityToken()
	 */
	protected final void internalSetContinuityToken(String value) {
		this._continuityToken = value;
	}

	/**
	 * Provider of the continuity token.
	 */
	public final String getProvider() {
		return _provider;
	}

	/**
	 * Sets the {@link #getProvider()} property.
	 * 
	 * @see #getProvider()
	 */
	public PersistedContent setProvider(String value) {
		internalSetProvider(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getProvider()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getProvider()
	 */
	protected final void internalSetProvider(String value) {
		this._provider = value;
	}

	/**
	 * Tool call ID.
	 */
	public final String getToolCallId() {
		return _toolCallId;
	}

	/**
	 * Sets the {@link #getToolCallId()} property.
	 * 
	 * @see #getToolCallId()
	 */
	public PersistedContent setToolCallId(String value) {
		internalSetToolCallId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolCallId()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getToolCallId()
	 */
	protected final void internalSetToolCallId(String value) {
		this._toolCallId = value;
	}

	/**
	 * Tool name.
	 */
	public final String getToolName() {
		return _toolName;
	}

	/**
	 * Sets the {@link #getToolName()} property.
	 * 
	 * @see #getToolName()
	 */
	public PersistedContent setToolName(String value) {
		internalSetToolName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolName()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getToolName()
	 */
	protected final void internalSetToolName(String value) {
		this._toolName = value;
	}

	/**
	 * Tool call arguments.
	 */
	public final String getArguments() {
		return _arguments;
	}

	/**
	 * Sets the {@link #getArguments()} property.
	 * 
	 * @see #getArguments()
	 */
	public PersistedContent setArguments(String value) {
		internalSetArguments(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArguments()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getArguments()
	 */
	protected final void internalSetArguments(String value) {
		this._arguments = value;
	}

	/**
	 * URL of the content.
	 */
	public final String getUrl() {
		return _url;
	}

	/**
	 * Sets the {@link #getUrl()} property.
	 * 
	 * @see #getUrl()
	 */
	public PersistedContent setUrl(String value) {
		internalSetUrl(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUrl()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getUrl()
	 */
	protected final void internalSetUrl(String value) {
		this._url = value;
	}

	/**
	 * Content data.
	 */
	public final String getData() {
		return _data;
	}

	/**
	 * Sets the {@link #getData()} property.
	 * 
	 * @see #getData()
	 */
	public PersistedContent setData(String value) {
		internalSetData(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getData()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getData()
	 */
	protected final void internalSetData(String value) {
		this._data = value;
	}

	/**
	 * Media type.
	 */
	public final String getMediaType() {
		return _mediaType;
	}

	/**
	 * Sets the {@link #getMediaType()} property.
	 * 
	 * @see #getMediaType()
	 */
	public PersistedContent setMediaType(String value) {
		internalSetMediaType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMediaType()} without type check.
	 * 
	 * <p>
	 * This method should only be called from deserialization or from generated code.
	 * </p>
	 * 
	 * @see #getMediaType()
	 */
	protected final void internalSetMediaType(String value) {
		this._mediaType = value;
	}

	@Override
	public String jsonType() {
		return PERSISTED_CONTENT__TYPE;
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
		// The keys match the property-name constants. Unknown names fall through and yield null,
		// not an exception.
		switch (field) {
			case "type": return getType();
			case "text": return getText();
			case "continuityToken": return getContinuityToken();
			case "provider": return getProvider();
			case "toolCallId": return getToolCallId();
			case "toolName": return getToolName();
			case "arguments": return getArguments();
			case "url": return getUrl();
			case "data": return getData();
			case "mediaType": return getMediaType();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown field names are silently ignored, so a misspelled name changes nothing.
		switch (field) {
			// The value must be a String or null. Any other type fails with ClassCastException at
			// this cast.
			case "type": internalSetType((String) value); break;
			case "text": internalSetText((String) value); break;
			case "continuityToken": internalSetContinuityToken((String) value); break;
			case "provider": internalSetProvider((String) value); break;
			case "toolCallId": internalSetToolCallId((String) value); break;
			case "toolName": internalSetToolName((String) value); break;
			case "arguments": internalSetArguments((String) value); break;
			case "url": internalSetUrl((String) value); break;
			case "data": internalSetData((String) value); break;
			case "mediaType": internalSetMediaType((String) value); break;
		}
	}

	/**
	 * Lists the properties in the same order writeFields emits them. Keep the two in step when
	 * adding a property.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TYPE__PROP,
		TEXT__PROP,
		CONTINUITY_TOKEN__PROP,
		PROVIDER__PROP,
		TOOL_CALL_ID__PROP,
		TOOL_NAME__PROP,
		ARGUMENTS__PROP,
		URL__PROP,
		DATA__PROP,
		MEDIA_TYPE__PROP
	));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// Adds nothing, so no property of this class is transient.
		tmp.addAll(Arrays.<String>asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static PersistedContent readPersistedContent(JsonReader in) throws IOException {
		// Reads into the protected constructor's instance. Fields absent from the JSON keep their
		// empty-string defaults.
		PersistedContent result = new PersistedContent();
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

		// All ten fields are always written, even when empty, so the output always has every key.
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(TEXT__PROP);
		out.value(getText());
		out.name(CONTINUITY_TOKEN__PROP);
		out.value(getContinuityToken());
		out.name(PROVIDER__PROP);
		out.value(getProvider());
		out.name(TOOL_CALL_ID__PROP);
		out.value(getToolCallId());
		out.name(TOOL_NAME__PROP);
		out.value(getToolName());
		out.name(ARGUMENTS__PROP);
		out.value(getArguments());
		out.name(URL__PROP);
		out.value(getUrl());
		out.name(DATA__PROP);
		out.value(getData());
		out.name(MEDIA_TYPE__PROP);
		out.value(getMediaType());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				// Goes through the public setter, which stores whatever the optional-string reader
				// returns, null included.
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case TEXT__PROP: {
				setText(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONTINUITY_TOKEN__PROP: {
				setContinuityToken(JsonUtil.nextStringOptional(in));
				break;
			}
			case PROVIDER__PROP: {
				setProvider(JsonUtil.nextStringOptional(in));
				break;
			}
			case TOOL_CALL_ID__PROP: {
				setToolCallId(JsonUtil.nextStringOptional(in));
				break;
			}
			case TOOL_NAME__PROP: {
				setToolName(JsonUtil.nextStringOptional(in));
				break;
			}
			case ARGUMENTS__PROP: {
				setArguments(JsonUtil.nextStringOptional(in));
				break;
			}
			case URL__PROP: {
				setUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case DATA__PROP: {
				setData(JsonUtil.nextStringOptional(in));
				break;
			}
			case MEDIA_TYPE__PROP: {
				setMediaType(JsonUtil.nextStringOptional(in));
				break;
			}
			// Names not handled here are passed to the base class, which decides how unknown JSON
			// keys are treated.
			default: {
				super.readField(in, field);
			}
		}
	}

}
