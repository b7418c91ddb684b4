package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * Serializable citation: its numeric index, the tool call that produced it, a kind with a display
 * label, an id, a label, a URL, a passage and excerpt, and archive details. All twelve properties
 * are persisted.
 */
public class CitationDto extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier of this message type. */
	public static final String CITATION_DTO__TYPE = "CitationDto";

	/** @see #getIndex() */
	public static final String INDEX__PROP = "index";

	/** @see #getToolName() */
	public static final String TOOL_NAME__PROP = "toolName";

	/** @see #getToolCallId() */
	public static final String TOOL_CALL_ID__PROP = "toolCallId";

	/** @see #getKind() */
	public static final String KIND__PROP = "kind";

	/** @see #getKindLabel() */
	public static final String KIND_LABEL__PROP = "kindLabel";

	/** @see #getId() */
	public static final String ID__PROP = "id";

	/** @see #getLabel() */
	public static final String LABEL__PROP = "label";

	/** @see #getUrl() */
	public static final String URL__PROP = "url";

	/** @see #getPassage() */
	public static final String PASSAGE__PROP = "passage";

	/** @see #getExcerpt() */
	public static final String EXCERPT__PROP = "excerpt";

	/** @see #getArchiveUrl() */
	public static final String ARCHIVE_URL__PROP = "archiveUrl";

	/** @see #getArchivedAt() */
	public static final String ARCHIVED_AT__PROP = "archivedAt";

	/**
	 * Creates a {@link CitationDto} instance.
	 */
	public static CitationDto create() {
		return new CitationDto();
	}

	/**
	 * The index defaults to 0, so a citation that was never given an index cannot be told apart
	 * from one at index 0.
	 */
	private int _index = 0;
	private String _toolName = "";
	private String _toolCallId = "";
	private String _kind = "";
	private String _kindLabel = "";
	private String _id = "";
	private String _label = "";
	private String _url = "";
	private String _passage = "";
	private String _excerpt = "";
	private String _archiveUrl = "";
	/**
	 * The archive time is kept as a plain String, "" by default, not as a number. It is read and
	 * written as text with no parsing or format check.
	 */
	private String _archivedAt = "";

	/**
	 * Constructor for {@link CitationDto}.
	 */
	protected CitationDto() {
		super();
	}

	/**
	 * @see #internalSetIndex(int)
	 */
	public final int getIndex() {
		return _index;
	}

	/**
	 * Setter for {@link #getIndex()}.
	 *
	 * @see #getIndex()
	 */
	public CitationDto setIndex(int value) {
		internalSetIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getIndex()} without chain call utility.
	 *
	 * @see #setIndex(int)
	 * @see #getIndex()
	 */
	protected final void internalSetIndex(int value) {
		_index = value;
	}

	/**
	 * @see #internalSetToolName(String)
	 */
	public final String getToolName() {
		return _toolName;
	}

	/**
	 * Setter for {@link #getToolName()}.
	 *
	 * @see #getToolName()
	 */
	public CitationDto setToolName(String value) {
		internalSetToolName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolName()} without chain call utility.
	 *
	 * @see #setToolName(String)
	 * @see #getToolName()
	 */
	protected final void internalSetToolName(String value) {
		_toolName = value;
	}

	/**
	 * @see #internalSetToolCallId(String)
	 */
	public final String getToolCallId() {
		return _toolCallId;
	}

	/**
	 * Setter for {@link #getToolCallId()}.
	 *
	 * @see #getToolCallId()
	 */
	public CitationDto setToolCallId(String value) {
		internalSetToolCallId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolCallId()} without chain call utility.
	 *
	 * @see #setToolCallId(String)
	 * @see #getToolCallId()
	 */
	protected final void internalSetToolCallId(String value) {
		_toolCallId = value;
	}

	/**
	 * @see #internalSetKind(String)
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * Setter for {@link #getKind()}.
	 *
	 * @see #getKind()
	 */
	public CitationDto setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getKind()} without chain call utility.
	 *
	 * @see #setKind(String)
	 * @see #getKind()
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * @see #internalSetKindLabel(String)
	 */
	public final String getKindLabel() {
		return _kindLabel;
	}

	/**
	 * Setter for {@link #getKindLabel()}.
	 *
	 * @see #getKindLabel()
	 */
	public CitationDto setKindLabel(String value) {
		internalSetKindLabel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getKindLabel()} without chain call utility.
	 *
	 * @see #setKindLabel(String)
	 * @see #getKindLabel()
	 */
	protected final void internalSetKindLabel(String value) {
		_kindLabel = value;
	}

	/**
	 * @see #internalSetId(String)
	 */
	public final String getId() {
		return _id;
	}

	/**
	 * Setter for {@link #getId()}.
	 *
	 * @see #getId()
	 */
	public CitationDto setId(String value) {
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()} without chain call utility.
	 *
	 * @see #setId(String)
	 * @see #getId()
	 */
	protected final void internalSetId(String value) {
		_id = value;
	}

	/**
	 * @see #internalSetLabel(String)
	 */
	public final String getLabel() {
		return _label;
	}

	/**
	 * Setter for {@link #getLabel()}.
	 *
	 * @see #getLabel()
	 */
	public CitationDto setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLabel()} without chain call utility.
	 *
	 * @see #setLabel(String)
	 * @see #getLabel()
	 */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/**
	 * @see #internalSetUrl(String)
	 */
	public final String getUrl() {
		return _url;
	}

	/**
	 * Setter for {@link #getUrl()}.
	 *
	 * @see #getUrl()
	 */
	public CitationDto setUrl(String value) {
		internalSetUrl(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUrl()} without chain call utility.
	 *
	 * @see #setUrl(String)
	 * @see #getUrl()
	 */
	protected final void internalSetUrl(String value) {
		_url = value;
	}

	/**
	 * @see #internalSetPassage(String)
	 */
	public final String getPassage() {
		return _passage;
	}

	/**
	 * Setter for {@link #getPassage()}.
	 *
	 * @see #getPassage()
	 */
	public CitationDto setPassage(String value) {
		internalSetPassage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getPassage()} without chain call utility.
	 *
	 * @see #setPassage(String)
	 * @see #getPassage()
	 */
	protected final void internalSetPassage(String value) {
		_passage = value;
	}

	/**
	 * @see #internalSetExcerpt(String)
	 */
	public final String getExcerpt() {
		return _excerpt;
	}

	/**
	 * Setter for {@link #getExcerpt()}.
	 *
	 * @see #getExcerpt()
	 */
	public CitationDto setExcerpt(String value) {
		internalSetExcerpt(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getExcerpt()} without chain call utility.
	 *
	 * @see #setExcerpt(String)
	 * @see #getExcerpt()
	 */
	protected final void internalSetExcerpt(String value) {
		_excerpt = value;
	}

	/**
	 * @see #internalSetArchiveUrl(String)
	 */
	public final String getArchiveUrl() {
		return _archiveUrl;
	}

	/**
	 * Setter for {@link #getArchiveUrl()}.
	 *
	 * @see #getArchiveUrl()
	 */
	public CitationDto setArchiveUrl(String value) {
		internalSetArchiveUrl(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArchiveUrl()} without chain call utility.
	 *
	 * @see #setArchiveUrl(String)
	 * @see #getArchiveUrl()
	 */
	protected final void internalSetArchiveUrl(String value) {
		_archiveUrl = value;
	}

	/**
	 * @see #internalSetArchivedAt(String)
	 */
	public final String getArchivedAt() {
		return _archivedAt;
	}

	/**
	 * Setter for {@link #getArchivedAt()}.
	 *
	 * @see #getArchivedAt()
	 */
	public CitationDto setArchivedAt(String value) {
		internalSetArchivedAt(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getArchivedAt()} without chain call utility.
	 *
	 * @see #setArchivedAt(String)
	 * @see #getArchivedAt()
	 */
	protected final void internalSetArchivedAt(String value) {
		_archivedAt = value;
	}

	@Override
	public String jsonType() {
		return CITATION_DTO__TYPE;
	}

	/**
	 * Must list the same names, in the same order, that writeFields emits. Each name must also
	 * match its *__PROP constant and the labels in get, set and readField, or reflective access
	 * and JSON reading will skip that property.
	 */
	static final java.util.List<String> PROPERTIES =
		java.util.Collections.unmodifiableList(java.util.Arrays.asList(
			"index",
			"toolName",
			"toolCallId",
			"kind",
			"kindLabel",
			"id",
			"label",
			"url",
			"passage",
			"excerpt",
			"archiveUrl",
			"archivedAt"
		));

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Empty: no property is excluded from persistence.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES =
		java.util.Collections.unmodifiableSet(new java.util.HashSet<String>(java.util.Arrays.<String>asList(
		)));

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	/**
	 * Returns the index boxed as an Integer. An unknown name yields null.
	 */
	@Override
	public Object get(String field) {
		switch (field) {
			case "index": return getIndex();
			case "toolName": return getToolName();
			case "toolCallId": return getToolCallId();
			case "kind": return getKind();
			case "kindLabel": return getKindLabel();
			case "id": return getId();
			case "label": return getLabel();
			case "url": return getUrl();
			case "passage": return getPassage();
			case "excerpt": return getExcerpt();
			case "archiveUrl": return getArchiveUrl();
			case "archivedAt": return getArchivedAt();
			default: return null;
		}
	}

	/**
	 * An unknown name is ignored without error. Values are cast to the property's type, so a value
	 * of the wrong type throws ClassCastException.
	 */
	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Requires an Integer: a null value throws NullPointerException on unboxing, and a
			// Long such as 3L fails the cast.
			case "index": internalSetIndex((Integer) value); break;
			case "toolName": internalSetToolName((String) value); break;
			case "toolCallId": internalSetToolCallId((String) value); break;
			case "kind": internalSetKind((String) value); break;
			case "kindLabel": internalSetKindLabel((String) value); break;
			case "id": internalSetId((String) value); break;
			case "label": internalSetLabel((String) value); break;
			case "url": internalSetUrl((String) value); break;
			case "passage": internalSetPassage((String) value); break;
			case "excerpt": internalSetExcerpt((String) value); break;
			case "archiveUrl": internalSetArchiveUrl((String) value); break;
			case "archivedAt": internalSetArchivedAt((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static CitationDto readCitationDto(JsonReader in) throws IOException {
		// Properties absent from the JSON keep their defaults: "" for strings and 0 for the index.
		CitationDto result = new CitationDto();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/**
	 * Writes every property unconditionally, empty strings included, so the output always holds
	 * all twelve keys after the superclass fields.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name("index");
		out.value(getIndex());
		out.name("toolName");
		out.value(getToolName());
		out.name("toolCallId");
		out.value(getToolCallId());
		out.name("kind");
		out.value(getKind());
		out.name("kindLabel");
		out.value(getKindLabel());
		out.name("id");
		out.value(getId());
		out.name("label");
		out.value(getLabel());
		out.name("url");
		out.value(getUrl());
		out.name("passage");
		out.value(getPassage());
		out.name("excerpt");
		out.value(getExcerpt());
		out.name("archiveUrl");
		out.value(getArchiveUrl());
		out.name("archivedAt");
		out.value(getArchivedAt());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "index": {
				// nextInt requires a JSON number that fits an int. A string or an out-of-range
				// value makes the reader throw.
				setIndex(in.nextInt());
				break;
			}
			case "toolName": {
				setToolName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "toolCallId": {
				setToolCallId(JsonUtil.nextStringOptional(in));
				break;
			}
			case "kind": {
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case "kindLabel": {
				setKindLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case "id": {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case "label": {
				setLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case "url": {
				setUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case "passage": {
				setPassage(JsonUtil.nextStringOptional(in));
				break;
			}
			case "excerpt": {
				setExcerpt(JsonUtil.nextStringOptional(in));
				break;
			}
			case "archiveUrl": {
				setArchiveUrl(JsonUtil.nextStringOptional(in));
				break;
			}
			case "archivedAt": {
				// The value stays text, so any timestamp format written earlier is read back
				// unchanged.
				setArchivedAt(JsonUtil.nextStringOptional(in));
				break;
			}
			default: {
				// Names not listed above fall through to the superclass.
				super.readField(in, field);
				break;
			}
		}
	}

}
