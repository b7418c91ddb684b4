/*
 * Holds one persisted assistant message (a list of content parts, an optional token usage record
 * and a finish reason) and converts it to and from JSON through the msgbuf data-object base class.
 * Public setters return this for chaining and delegate to protected internal setters, which the
 * reflective set method also calls, so each property has a single write path. writeFields emits
 * content as an array of each part's own JSON, usage only when present, and finishReason always;
 * readField parses those same names and passes unknown ones to the superclass. The content list
 * belongs to the object and is refilled in place rather than swapped out.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;

public class AssistantMessageDto extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Identifier of this message type. */
	public static final String ASSISTANT_MESSAGE_DTO__TYPE = "AssistantMessageDto";

	/** @see #getContent() */
	public static final String CONTENT__PROP = "content";

	/** @see #getUsage() */
	public static final String USAGE__PROP = "usage";

	/** @see #getFinishReason() */
	public static final String FINISH_REASON__PROP = "finishReason";

	/**
	 * Creates a {@link AssistantMessageDto} instance.
	 */
	public static AssistantMessageDto create() {
		return new AssistantMessageDto();
	}

	/**
	 * Final and never reassigned: setters copy elements into it, so a list obtained from
	 * getContent keeps reflecting this object's content after later updates.
	 */
	private final java.util.List<PersistedContent> _content = new java.util.ArrayList<>();
	/**
	 * Null means no usage is recorded; hasUsage tests exactly this, and writeFields then leaves
	 * the property out.
	 */
	private TokenUsageDto _usage = null;
	private String _finishReason = "";

	/**
	 * Constructor for {@link AssistantMessageDto}.
	 */
	protected AssistantMessageDto() {
		super();
	}

	/**
	 * @see #internalSetContent(java.util.List<? extends PersistedContent>)
	 */
	public final java.util.List<PersistedContent> getContent() {
		// Returns the live list, not a copy, so adding to or removing from it changes what
		// writeFields emits.
		return _content;
	}

	/**
	 * Setter for {@link #getContent()}.
	 *
	 * @see #getContent()
	 */
	public AssistantMessageDto setContent(java.util.List<? extends PersistedContent> value) {
		internalSetContent(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContent()} without chain call utility.
	 *
	 * @see #setContent(java.util.List<? extends PersistedContent>)
	 * @see #getContent()
	 */
	protected final void internalSetContent(java.util.List<? extends PersistedContent> value) {
		// Null is rejected with an IllegalArgumentException; passing an empty list is the way to
		// clear the content.
		if (value == null)
			throw new IllegalArgumentException("Property 'content' cannot be null.");
		// Clearing before addAll makes this a full replacement: a list holding two parts followed
		// by setContent with one part leaves exactly one.
		_content.clear();
		_content.addAll(value);
	}

	public AssistantMessageDto addContent(PersistedContent value) {
		internalAddContent(value);
		return this;
	}

	protected final void internalAddContent(PersistedContent value) {
		_content.add(value);
	}

	public final void removeContent(PersistedContent value) {
		_content.remove(value);
	}

	/**
	 * @see #internalSetUsage(TokenUsageDto)
	 */
	public final TokenUsageDto getUsage() {
		return _usage;
	}

	/**
	 * Setter for {@link #getUsage()}.
	 *
	 * @see #getUsage()
	 */
	public AssistantMessageDto setUsage(TokenUsageDto value) {
		internalSetUsage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUsage()} without chain call utility.
	 *
	 * @see #setUsage(TokenUsageDto)
	 * @see #getUsage()
	 */
	protected final void internalSetUsage(TokenUsageDto value) {
		_usage = value;
	}

	public final boolean hasUsage() {
		return _usage != null;
	}

	/**
	 * @see #internalSetFinishReason(String)
	 */
	public final String getFinishReason() {
		return _finishReason;
	}

	/**
	 * Setter for {@link #getFinishReason()}.
	 *
	 * @see #getFinishReason()
	 */
	public AssistantMessageDto setFinishReason(String value) {
		internalSetFinishReason(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getFinishReason()} without chain call utility.
	 *
	 * @see #setFinishReason(String)
	 * @see #getFinishReason()
	 */
	protected final void internalSetFinishReason(String value) {
		_finishReason = value;
	}

	@Override
	public String jsonType() {
		return ASSISTANT_MESSAGE_DTO__TYPE;
	}

	static final java.util.List<String> PROPERTIES =
		java.util.Collections.unmodifiableList(java.util.Arrays.asList(
			"content",
			"usage",
			"finishReason"
		));

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	static final java.util.Set<String> TRANSIENT_PROPERTIES =
		java.util.Collections.unmodifiableSet(new java.util.HashSet<String>(java.util.Arrays.<String>asList(
		)));

	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case "content": return getContent();
			case "usage": return getUsage();
			case "finishReason": return getFinishReason();
			// Unknown property names yield null; set likewise ignores names it does not handle.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Conversions.asList turns the untyped value into a list of PersistedContent before it
			// is copied in.
			case "content": internalSetContent(Conversions.asList(PersistedContent.class, value)); break;
			case "usage": internalSetUsage((TokenUsageDto) value); break;
			case "finishReason": internalSetFinishReason((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static AssistantMessageDto readAssistantMessageDto(JsonReader in) throws IOException {
		AssistantMessageDto result = new AssistantMessageDto();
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
		out.name("content");
		out.beginArray();
		for (PersistedContent x : getContent()) {
			x.writeTo(out);
		}
		out.endArray();
		// With no usage the name is not written at all, so reading the output back leaves usage
		// null.
		if (hasUsage()) {
			out.name("usage");
			getUsage().writeTo(out);
		}
		out.name("finishReason");
		out.value(getFinishReason());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "content": {
				// Parts are gathered into a fresh list and then handed to setContent, so content
				// read from JSON replaces any parts already present instead of appending.
				java.util.List<PersistedContent> newValue = new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Each array element is parsed by PersistedContent.readPersistedContent until
					// the reader reports no further elements.
					newValue.add(PersistedContent.readPersistedContent(in));
				}
				in.endArray();
				setContent(newValue);
				break;
			}
			case "usage": {
				setUsage(TokenUsageDto.readTokenUsageDto(in));
				break;
			}
			case "finishReason": {
				setFinishReason(JsonUtil.nextStringOptional(in));
				break;
			}
			default: {
				// Properties not handled here are passed to the superclass reader.
				super.readField(in, field);
				break;
			}
		}
	}

}
