/*
 * Carries four token counters from a stream event (input, output, cache-read input and
 * cache-creation input) and converts them to and from JSON under snake_case keys. readUsageInfo
 * builds an instance and feeds each JSON member to readField, which parses an int and stores it
 * through the chaining setter; writeFields writes all four back in declaration order. The get and
 * set methods expose the same counters by property name for reflective code, boxing and unboxing
 * the int values. Counters are plain ints with no range check, so negative values are stored
 * unchanged.
 */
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
 * Token usage information embedded in stream events.
 */
public class UsageInfo extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Type name for {@link UsageInfo}.
	 */
	public static final String USAGE_INFO__TYPE = "UsageInfo";

	/** 
	 * Identifier for the {@link #getInputTokens()} property.
	 *
	 * @see #getInputTokens()
	 */
	public static final String INPUT_TOKENS__PROP = "input_tokens";

	/** 
	 * Identifier for the {@link #getOutputTokens()} property.
	 *
	 * @see #getOutputTokens()
	 */
	public static final String OUTPUT_TOKENS__PROP = "output_tokens";

	/** 
	 * Identifier for the {@link #getCacheReadInputTokens()} property.
	 *
	 * @see #getCacheReadInputTokens()
	 */
	public static final String CACHE_READ_INPUT_TOKENS__PROP = "cache_read_input_tokens";

	/** 
	 * Identifier for the {@link #getCacheCreationInputTokens()} property.
	 *
	 * @see #getCacheCreationInputTokens()
	 */
	public static final String CACHE_CREATION_INPUT_TOKENS__PROP = "cache_creation_input_tokens";

	/**
	 * Creates a {@link UsageInfo} instance.
	 */
	public static UsageInfo create() {
		return new UsageInfo();
	}

	/**
	 * All counters start at 0, so a JSON object lacking a key leaves that count at zero rather
	 * than marking it absent; e.g. {"input_tokens":12} reads as 12, 0, 0, 0.
	 */
	private int _inputTokens = 0;

	private int _outputTokens = 0;

	private int _cacheReadInputTokens = 0;

	private int _cacheCreationInputTokens = 0;

	/**
	 * Creates a {@link UsageInfo} instance.
	 *
	 * @see #create()
	 */
	protected UsageInfo() {
		super();
	}

	/**
	 * Number of input tokens.
	 */
	public final int getInputTokens() {
		return _inputTokens;
	}

	/**
	 * Setter for {@link #getInputTokens()}.
	 *
	 * @param value
	 *        The new value for {@link #getInputTokens()}.
	 * @see #getInputTokens()
	 */
	public UsageInfo setInputTokens(int value) {
		// readField reaches the field through this overridable setter, while set(String, Object)
		// calls internalSetInputTokens directly; the same split holds for the other three
		// counters.
		internalSetInputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getInputTokens()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getInputTokens()}.
	 * @see #setInputTokens(int)
	 */
	protected final void internalSetInputTokens(int value) {
		_inputTokens = value;
	}

	/**
	 * Number of output tokens.
	 */
	public final int getOutputTokens() {
		return _outputTokens;
	}

	/**
	 * Setter for {@link #getOutputTokens()}.
	 *
	 * @param value
	 *        The new value for {@link #getOutputTokens()}.
	 * @see #getOutputTokens()
	 */
	public UsageInfo setOutputTokens(int value) {
		internalSetOutputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOutputTokens()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getOutputTokens()}.
	 * @see #setOutputTokens(int)
	 */
	protected final void internalSetOutputTokens(int value) {
		_outputTokens = value;
	}

	/**
	 * Number of cache-read input tokens.
	 */
	public final int getCacheReadInputTokens() {
		return _cacheReadInputTokens;
	}

	/**
	 * Setter for {@link #getCacheReadInputTokens()}.
	 *
	 * @param value
	 *        The new value for {@link #getCacheReadInputTokens()}.
	 * @see #getCacheReadInputTokens()
	 */
	public UsageInfo setCacheReadInputTokens(int value) {
		internalSetCacheReadInputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getCacheReadInputTokens()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getCacheReadInputTokens()}.
	 * @see #setCacheReadInputTokens(int)
	 */
	protected final void internalSetCacheReadInputTokens(int value) {
		_cacheReadInputTokens = value;
	}

	/**
	 * Number of cache-creation input tokens.
	 */
	public final int getCacheCreationInputTokens() {
		return _cacheCreationInputTokens;
	}

	/**
	 * Setter for {@link #getCacheCreationInputTokens()}.
	 *
	 * @param value
	 *        The new value for {@link #getCacheCreationInputTokens()}.
	 * @see #getCacheCreationInputTokens()
	 */
	public UsageInfo setCacheCreationInputTokens(int value) {
		internalSetCacheCreationInputTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getCacheCreationInputTokens()} without chain call utility.
	 * 
	 * @param value
	 *        The new value for {@link #getCacheCreationInputTokens()}.
	 * @see #setCacheCreationInputTokens(int)
	 */
	protected final void internalSetCacheCreationInputTokens(int value) {
		_cacheCreationInputTokens = value;
	}

	@Override
	public String jsonType() {
		return USAGE_INFO__TYPE;
	}

	/**
	 * All properties of {@link UsageInfo} in the order of their declaration.
	 */
    static final List<String> PROPERTIES =
		Collections.unmodifiableList(
			Arrays.asList(
				INPUT_TOKENS__PROP,
				OUTPUT_TOKENS__PROP,
				CACHE_READ_INPUT_TOKENS__PROP,
				CACHE_CREATION_INPUT_TOKENS__PROP
			)); 

	@Override
	public List<String> properties() {
		// The order of PROPERTIES matches writeFields and the get/set switches; a new counter
		// needs an entry in each of these and in readField.
		return PROPERTIES;
	}

	/**
	 * All transient properties of {@link UsageInfo} in the order of their declaration.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// No counter is transient; the set stays empty and one unmodifiable instance is shared by
		// all objects.
		tmp.addAll(Arrays.<String>asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			// The int is autoboxed, so these four names always yield a non-null Integer; any other
			// name yields null.
			case INPUT_TOKENS__PROP: return getInputTokens();
			case OUTPUT_TOKENS__PROP: return getOutputTokens();
			case CACHE_READ_INPUT_TOKENS__PROP: return getCacheReadInputTokens();
			case CACHE_CREATION_INPUT_TOKENS__PROP: return getCacheCreationInputTokens();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case INPUT_TOKENS__PROP: {
				// The cast unboxes to int, so value must be a non-null Integer: null throws
				// NullPointerException and a Long or other Number throws ClassCastException.
				// Unknown names change nothing.
				internalSetInputTokens((java.lang.Integer) value);
				break;
			}
			case OUTPUT_TOKENS__PROP: {
				internalSetOutputTokens((java.lang.Integer) value);
				break;
			}
			case CACHE_READ_INPUT_TOKENS__PROP: {
				internalSetCacheReadInputTokens((java.lang.Integer) value);
				break;
			}
			case CACHE_CREATION_INPUT_TOKENS__PROP: {
				internalSetCacheCreationInputTokens((java.lang.Integer) value);
				break;
			}
		}
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/**
	 * Serializes all properties of {@link UsageInfo} except properties from base types.
	 * 
	 * @param out
	 *        The stream to write JSON to.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(INPUT_TOKENS__PROP);
		// Each counter is written as a JSON number even when it is 0, so the output always
		// contains all four keys.
		out.value(getInputTokens());
		out.name(OUTPUT_TOKENS__PROP);
		out.value(getOutputTokens());
		out.name(CACHE_READ_INPUT_TOKENS__PROP);
		out.value(getCacheReadInputTokens());
		out.name(CACHE_CREATION_INPUT_TOKENS__PROP);
		out.value(getCacheCreationInputTokens());
	}

	/**
	 * Reads a {@link UsageInfo} instance contents from the given JSON reader.
	 * 
	 * @param in
	 *        The reader to read from.
	 */
	public static UsageInfo readUsageInfo(JsonReader in) throws IOException {
		// Uses the protected constructor directly; readContent walks the JSON object and calls
		// readField for each member.
		UsageInfo result = new UsageInfo();
		result.readContent(in);
		return result;
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case INPUT_TOKENS__PROP: {
				// Each counter is read with nextInt, so the JSON value must be an integer that
				// fits an int; what happens with other values is up to the reader.
				setInputTokens(in.nextInt());
				break;
			}
			case OUTPUT_TOKENS__PROP: {
				setOutputTokens(in.nextInt());
				break;
			}
			case CACHE_READ_INPUT_TOKENS__PROP: {
				setCacheReadInputTokens(in.nextInt());
				break;
			}
			case CACHE_CREATION_INPUT_TOKENS__PROP: {
				setCacheCreationInputTokens(in.nextInt());
				break;
			}
			// Unknown member names go to the base class instead of being consumed here.
			default: super.readField(in, field);
		}
	}

}
