/*
 * Records token counts as five int counters: input, output, thinking, cache-read and cache-write.
 * It moves them to and from JSON through the msgbuf data-object base. create() or
 * readTokenUsageDto produce instances, and the setters return this so counts can be chained, e.g.
 * TokenUsageDto.create().setInputTokens(1200).setOutputTokens(300). The same five names drive the
 * reflective get/set pair and the JSON field dispatch, and writeFields emits them in PROPERTIES
 * order. Nothing here checks the values, so negative counts are stored and written as given.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

import java.util.List;
import java.util.Set;

public class TokenUsageDto extends de.haumacher.msgbuf.data.AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	public static final String TOKEN_USAGE_DTO__TYPE = "TokenUsageDto";

	/**
	 * Full factory for new instances.
	 */
	public static TokenUsageDto create() {
		return new TokenUsageDto();
	}

	/**
	 * Counters start at zero, and as int fields each holds at most 2147483647.
	 */
	private int _inputTokens = 0;

	private int _outputTokens = 0;

	private int _thinkingTokens = 0;

	private int _cacheReadTokens = 0;

	private int _cacheWriteTokens = 0;

	/**
	 * @see getInputTokens()
	 */
	public static final String INPUT_TOKENS__PROP = "inputTokens";

	/**
	 * @see getOutputTokens()
	 */
	public static final String OUTPUT_TOKENS__PROP = "outputTokens";

	/**
	 * @see getThinkingTokens()
	 */
	public static final String THINKING_TOKENS__PROP = "thinkingTokens";

	/**
	 * @see getCacheReadTokens()
	 */
	public static final String CACHE_READ_TOKENS__PROP = "cacheReadTokens";

	/**
	 * @see getCacheWriteTokens()
	 */
	public static final String CACHE_WRITE_TOKENS__PROP = "cacheWriteTokens";

	/**
	 * writeFields emits the counters in this same order, so keep the two in step when adding a
	 * counter.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(INPUT_TOKENS__PROP, OUTPUT_TOKENS__PROP, THINKING_TOKENS__PROP, CACHE_READ_TOKENS__PROP, CACHE_WRITE_TOKENS__PROP));

	/**
	 * Empty, so every counter is persisted.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());

	/**
	 * Creates a {@link TokenUsageDto} instance.
	 */
	protected TokenUsageDto() {
		super();
	}

	/**
	 * Input tokens.
	 */
	public final int getInputTokens() {
		return _inputTokens;
	}

	/**
	 * Setter for {@link #getInputTokens()}.
	 */
	public TokenUsageDto setInputTokens(int value) {
		internalSetInputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getInputTokens()} without chain call utilities.
	 */
	protected final void internalSetInputTokens(int value) {
		_inputTokens = value;
	}

	/**
	 * Output tokens.
	 */
	public final int getOutputTokens() {
		return _outputTokens;
	}

	/**
	 * Setter for {@link #getOutputTokens()}.
	 */
	public TokenUsageDto setOutputTokens(int value) {
		internalSetOutputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOutputTokens()} without chain call utilities.
	 */
	protected final void internalSetOutputTokens(int value) {
		_outputTokens = value;
	}

	/**
	 * Reasoning/thinking tokens.
	 */
	public final int getThinkingTokens() {
		return _thinkingTokens;
	}

	/**
	 * Setter for {@link #getThinkingTokens()}.
	 */
	public TokenUsageDto setThinkingTokens(int value) {
		internalSetThinkingTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getThinkingTokens()} without chain call utilities.
	 */
	protected final void internalSetThinkingTokens(int value) {
		_thinkingTokens = value;
	}

	/**
	 * Cache-read tokens.
	 */
	public final int getCacheReadTokens() {
		return _cacheReadTokens;
	}

	/**
	 * Setter for {@link #getCacheReadTokens()}.
	 */
	public TokenUsageDto setCacheReadTokens(int value) {
		internalSetCacheReadTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getCacheReadTokens()} without chain call utilities.
	 */
	protected final void internalSetCacheReadTokens(int value) {
		_cacheReadTokens = value;
	}

	/**
	 * Cache-write tokens.
	 */
	public final int getCacheWriteTokens() {
		return _cacheWriteTokens;
	}

	/**
	 * Setter for {@link #getCacheWriteTokens()}.
	 */
	public TokenUsageDto setCacheWriteTokens(int value) {
		internalSetCacheWriteTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getCacheWriteTokens()} without chain call utilities.
	 */
	protected final void internalSetCacheWriteTokens(int value) {
		_cacheWriteTokens = value;
	}

	@Override
	public String jsonType() {
		return TOKEN_USAGE_DTO__TYPE;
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
		// Counts come back autoboxed as Integer; unknown names give null, and a null name throws
		// NullPointerException from the String switch.
		switch (field) {
			case INPUT_TOKENS__PROP: return getInputTokens();
			case OUTPUT_TOKENS__PROP: return getOutputTokens();
			case THINKING_TOKENS__PROP: return getThinkingTokens();
			case CACHE_READ_TOKENS__PROP: return getCacheReadTokens();
			case CACHE_WRITE_TOKENS__PROP: return getCacheWriteTokens();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Each value is cast to Integer and unboxed, so a null value throws NullPointerException
		// and a Long or other Number throws ClassCastException. Unknown names are ignored. This
		// path uses the final internal setters and bypasses any subclass override of the public
		// ones.
		switch (field) {
			case INPUT_TOKENS__PROP: internalSetInputTokens((Integer) value); break;
			case OUTPUT_TOKENS__PROP: internalSetOutputTokens((Integer) value); break;
			case THINKING_TOKENS__PROP: internalSetThinkingTokens((Integer) value); break;
			case CACHE_READ_TOKENS__PROP: internalSetCacheReadTokens((Integer) value); break;
			case CACHE_WRITE_TOKENS__PROP: internalSetCacheWriteTokens((Integer) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TokenUsageDto readTokenUsageDto(de.haumacher.msgbuf.json.JsonReader in) throws java.io.IOException {
		// Reading starts from the defaults, so any counter absent from the input stays 0 after
		// readContent.
		TokenUsageDto result = new TokenUsageDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Serializes this {@link TokenUsageDto} to the given writer.
	 */
	@Override
	public final void writeTo(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(de.haumacher.msgbuf.json.JsonWriter out) throws java.io.IOException {
		// All five counters are written even when zero; after the superclass fields, a fresh
		// instance yields inputTokens, outputTokens, thinkingTokens, cacheReadTokens and
		// cacheWriteTokens all as 0.
		super.writeFields(out);
		{
			out.name(INPUT_TOKENS__PROP);
			out.value(getInputTokens());
		}
		{
			out.name(OUTPUT_TOKENS__PROP);
			out.value(getOutputTokens());
		}
		{
			out.name(THINKING_TOKENS__PROP);
			out.value(getThinkingTokens());
		}
		{
			out.name(CACHE_READ_TOKENS__PROP);
			out.value(getCacheReadTokens());
		}
		{
			out.name(CACHE_WRITE_TOKENS__PROP);
			out.value(getCacheWriteTokens());
		}
	}

	@Override
	protected void readField(de.haumacher.msgbuf.json.JsonReader in, String field) throws java.io.IOException {
		// Each known name reads its value with in.nextInt() and stores it through the public
		// setter, so a subclass override of a setter sees JSON input. Unknown names go to the
		// superclass reader.
		switch (field) {
			case INPUT_TOKENS__PROP: {
				int value;
				value = in.nextInt();
				setInputTokens(value); 
				break;
			}
			case OUTPUT_TOKENS__PROP: {
				int value;
				value = in.nextInt();
				setOutputTokens(value); 
				break;
			}
			case THINKING_TOKENS__PROP: {
				int value;
				value = in.nextInt();
				setThinkingTokens(value); 
				break;
			}
			case CACHE_READ_TOKENS__PROP: {
				int value;
				value = in.nextInt();
				setCacheReadTokens(value); 
				break;
			}
			case CACHE_WRITE_TOKENS__PROP: {
				int value;
				value = in.nextInt();
				setCacheWriteTokens(value); 
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
