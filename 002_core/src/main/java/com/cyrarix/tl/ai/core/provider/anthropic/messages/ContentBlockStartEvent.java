package com.cyrarix.tl.ai.core.provider.anthropic.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Anthropic content block start event.
 */
public class ContentBlockStartEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ContentBlockStartEvent} type in JSON format. */
	public static final String CONTENT_BLOCK_START_EVENT__TYPE = "ContentBlockStartEvent";

	/** Property name for {@link #getIndex()}. */
	public static final String INDEX__PROP = "index";

	/** Property name for {@link #getContentBlock()}. */
	public static final String CONTENT_BLOCK__PROP = "content_block";

	/** Creates a new instance of type {@link ContentBlockStartEvent}. */
	public static ContentBlockStartEvent create() {
		return new ContentBlockStartEvent();
	}

	/**
	 * Defaults to 0 when absent from the JSON.
	 */
	private int _index;

	private ContentBlockInfo _contentBlock;

	/** Constructor for {@link ContentBlockStartEvent}. */
	protected ContentBlockStartEvent() {
	}

	/**
	 * The "index" property.
	 */
	public final int getIndex() {
		return _index;
	}

	/**
	 * @see #getIndex()
	 */
	public ContentBlockStartEvent setIndex(int value) {
		internalSetIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getIndex()}.
	 */
	protected final void internalSetIndex(int value) {
		_index = value;
	}

	/**
	 * The "content_block" property.
	 */
	public final ContentBlockInfo getContentBlock() {
		return _contentBlock;
	}

	/**
	 * @see #getContentBlock()
	 */
	public ContentBlockStartEvent setContentBlock(ContentBlockInfo value) {
		internalSetContentBlock(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContentBlock()}.
	 */
	protected final void internalSetContentBlock(ContentBlockInfo value) {
		_contentBlock = value;
	}

	/**
	 * Whether {@link #getContentBlock()} has a value.
	 */
	public final boolean hasContentBlock() {
		return _contentBlock != null;
	}

	@Override
	public String jsonType() {
		return CONTENT_BLOCK_START_EVENT__TYPE;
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
		switch (field) {
			case INDEX__PROP: return getIndex();
			case CONTENT_BLOCK__PROP: return getContentBlock();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// A null value fails on unboxing with NullPointerException.
			case INDEX__PROP: internalSetIndex((Integer) value); break;
			case CONTENT_BLOCK__PROP: internalSetContentBlock((ContentBlockInfo) value); break;
		}
	}

	/**
	 * Creates a new {@link ContentBlockStartEvent} and configures it from the given JSON input.
	 */
	public static ContentBlockStartEvent readContentBlockStartEvent(JsonReader in) throws IOException {
		ContentBlockStartEvent result = new ContentBlockStartEvent();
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
		out.name(INDEX__PROP);
		out.value(getIndex());
		// The nested block is written only when set; a start event read without "content_block"
		// stays null.
		if (hasContentBlock()) {
			out.name(CONTENT_BLOCK__PROP);
			getContentBlock().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case INDEX__PROP: {
				setIndex(in.nextInt());
				break;
			}
			case CONTENT_BLOCK__PROP: {
				// Reads the nested object through the reader for ContentBlockInfo.
				setContentBlock(ContentBlockInfo.readContentBlockInfo(in));
				break;
			}
			default:
				super.readField(in, field);
		}
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
		INDEX__PROP,
		CONTENT_BLOCK__PROP
	}));

	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
	})));

}
