package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * A source consulted during a turn, stored as plain strings only. Every field defaults to "" and
 * all six are always written, so a serialized source has a fixed shape.
 */
public class ReadSourceDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of the type {@link ReadSourceDto}. **/
	public static final String READ_SOURCE_DTO__TYPE = "ReadSourceDto";

	/** Property name of {@link #getKind()}. **/
	public static final String KIND__PROP = "kind";

	/** Property name of {@link #getId()}. **/
	public static final String ID__PROP = "id";

	/** Property name of {@link #getTitle()}. **/
	public static final String TITLE__PROP = "title";

	/** Property name of {@link #getUrl()}. **/
	public static final String URL__PROP = "url";

	/** Property name of {@link #getArchiveUrl()}. **/
	public static final String ARCHIVE_URL__PROP = "archiveUrl";

	/** Property name of {@link #getReadAt()}. **/
	public static final String READ_AT__PROP = "readAt";

	/** Creates an instance of {@link ReadSourceDto}. **/
	public static ReadSourceDto create() {
		return new ReadSourceDto();
	}

	private String _kind = "";

	private String _id = "";

	private String _title = "";

	private String _url = "";

	private String _archiveUrl = "";

	/**
	 * Kept as a string rather than a parsed time, so its format is whatever the writer supplied
	 * and is not checked here.
	 */
	private String _readAt = "";

	/** Constructor for {@link ReadSourceDto}. */
	protected ReadSourceDto() {
		super();
	}

	/**
	 * The source kind.
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * @see #getKind()
	 */
	public ReadSourceDto setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getKind()}.
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	public final String getId() {
		return _id;
	}

	/**
	 * @see #getId()
	 */
	public ReadSourceDto setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()}.
	 */
	protected final void internalSetId(String value) {
		_id = value;
	}

	public final String getTitle() {
		return _title;
	}

	/**
	 * @see #getTitle()
	 */
	public ReadSourceDto setTitle(String value) {
		internalSetTitle(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTitle()}.
	 */
	protected final void internalSetTitle(String value) {
		_title = value;
	}

	/**
	 * The URL of the source.
	 */
	public final String getUrl() {
		return _url;
	}

	/**
	 * @see #getUrl()
	 */
	public ReadSourceDto setUrl(String value) {
		internalSetUrl(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUrl()}.
	 */
	protected final void internalSetUrl(String value) {
		_url = value;
	}

	/**
	 * The archive URL of the source.
	 */
	public final String getArchiveUrl() {
		return _archiveUrl;
	}

	/**
	 * @see #getArchiveUrl()
	 */
	public ReadSourceDto setArchiveUrl(String value) {
		internalSetArchiveUrl(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArchiveUrl()}.
	 */
	protected final void internalSetArchiveUrl(String value) {
		_archiveUrl = value;
	}

	public final String getReadAt() {
		return _readAt;
	}

	/**
	 * @see #getReadAt()
	 */
	public ReadSourceDto setReadAt(String value) {
		internalSetReadAt(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getReadAt()}.
	 */
	protected final void internalSetReadAt(String value) {
		_readAt = value;
	}

	@Override
	public String jsonType() {
		return READ_SOURCE_DTO__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case KIND__PROP: return getKind();
			case ID__PROP: return getId();
			case TITLE__PROP: return getTitle();
			case URL__PROP: return getUrl();
			case ARCHIVE_URL__PROP: return getArchiveUrl();
			case READ_AT__PROP: return getReadAt();
		}
		// Unknown property names yield null rather than an error.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Each cast accepts a null value, which then replaces the "" default; writeFields
			// passes such a null on to the writer.
			case KIND__PROP: internalSetKind((String) value); break;
			case ID__PROP: internalSetId((String) value); break;
			case TITLE__PROP: internalSetTitle((String) value); break;
			case URL__PROP: internalSetUrl((String) value); break;
			case ARCHIVE_URL__PROP: internalSetArchiveUrl((String) value); break;
			case READ_AT__PROP: internalSetReadAt((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ReadSourceDto readReadSourceDto(JsonReader in) throws IOException {
		ReadSourceDto result = new ReadSourceDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields come first, ahead of the six string properties.
		super.writeFields(out);
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(ID__PROP);
		out.value(getId());
		out.name(TITLE__PROP);
		out.value(getTitle());
		out.name(URL__PROP);
		out.value(getUrl());
		out.name(ARCHIVE_URL__PROP);
		out.value(getArchiveUrl());
		out.name(READ_AT__PROP);
		out.value(getReadAt());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case KIND__PROP: {
				// If nextStringOptional returns null for a JSON null, the field stores null rather
				// than falling back to "".
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case TITLE__PROP: {
				setTitle(JsonUtil.nextStringOptional(in));
				break;
			}
			case URL__PROP: {
				setUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case ARCHIVE_URL__PROP: {
				setArchiveUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case READ_AT__PROP: {
				setReadAt(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Fields not known to this type are handed to the superclass.
				super.readField(in, field);
		}
	}

	/**
	 * List of property names.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(
		java.util.Arrays.asList(KIND__PROP, ID__PROP, TITLE__PROP, URL__PROP, ARCHIVE_URL__PROP, READ_AT__PROP));

	/**
	 * Set of names of transient properties.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(
		new java.util.HashSet<>(java.util.Arrays.asList()));

}
