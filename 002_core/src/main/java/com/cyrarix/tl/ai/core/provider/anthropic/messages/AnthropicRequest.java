package com.cyrarix.tl.ai.core.provider.anthropic.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import com.cyrarix.tl.ai.core.provider.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Request to the Anthropic messages API.
 */
public class AnthropicRequest extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link AnthropicRequest} type in JSON format. */
	public static final String ANTHROPIC_REQUEST__TYPE = "AnthropicRequest";

	/** Property name for {@link #getModel()}. */
	public static final String MODEL__PROP = "model";

	/** Property name for {@link #getMaxTokens()}. */
	public static final String MAX_TOKENS__PROP = "max_tokens";

	/** Property name for {@link #isStream()}. */
	public static final String STREAM__PROP = "stream";

	/** Property name for {@link #getTemperature()}. */
	public static final String TEMPERATURE__PROP = "temperature";

	/** Property name for {@link #getTopP()}. */
	public static final String TOP_P__PROP = "top_p";

	/** Property name for {@link #getTopK()}. */
	public static final String TOP_K__PROP = "top_k";

	/** Property name for {@link #getSystem()}. */
	public static final String SYSTEM__PROP = "system";

	/** Property name for {@link #getMessages()}. */
	public static final String MESSAGES__PROP = "messages";

	/** Property name for {@link #getTools()}. */
	public static final String TOOLS__PROP = "tools";

	/** Property name for {@link #getToolChoice()}. */
	public static final String TOOL_CHOICE__PROP = "tool_choice";

	/** Property name for {@link #getThinking()}. */
	public static final String THINKING__PROP = "thinking";

	/** Property name for {@link #getOutputConfig()}. */
	public static final String OUTPUT_CONFIG__PROP = "output_config";

	/** Creates a new instance of type {@link AnthropicRequest}. */
	public static AnthropicRequest create() {
		return new AnthropicRequest();
	}

	/**
	 * Starts as the empty string rather than null, so writeFields always emits a "model" string
	 * even when no model was set.
	 */
	private String _model = "";

	/**
	 * No default is applied; an unset request sends max_tokens 0.
	 */
	private int _maxTokens;

	private boolean _stream;

	/**
	 * The sampling parameters and payload fields are kept as untyped JSON values so any JSON shape
	 * can be passed through; null means absent.
	 */
	private Object _temperature;

	private Object _topP;

	private Object _topK;

	private Object _system;

	private Object _messages;

	private Object _tools;

	private Object _toolChoice;

	private Object _thinking;

	private Object _outputConfig;

	/** Constructor for {@link AnthropicRequest}. */
	protected AnthropicRequest() {
	}

	/**
	 * The "model" property.
	 */
	public final String getModel() {
		return _model;
	}

	/**
	 * @see #getModel()
	 */
	public AnthropicRequest setModel(String value) {
		internalSetModel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getModel()}.
	 */
	protected final void internalSetModel(String value) {
		_model = value;
	}

	/**
	 * The "max_tokens" property.
	 */
	public final int getMaxTokens() {
		return _maxTokens;
	}

	/**
	 * @see #getMaxTokens()
	 */
	public AnthropicRequest setMaxTokens(int value) {
		internalSetMaxTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMaxTokens()}.
	 */
	protected final void internalSetMaxTokens(int value) {
		_maxTokens = value;
	}

	/**
	 * The "stream" property (default is <code>false</code>).
	 */
	public final boolean isStream() {
		return _stream;
	}

	/**
	 * @see #isStream()
	 */
	public AnthropicRequest setStream(boolean value) {
		internalSetStream(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isStream()}.
	 */
	protected final void internalSetStream(boolean value) {
		_stream = value;
	}

	/**
	 * The "temperature" property.
	 */
	public final Object getTemperature() {
		return _temperature;
	}

	/**
	 * @see #getTemperature()
	 */
	public AnthropicRequest setTemperature(Object value) {
		internalSetTemperature(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTemperature()}.
	 */
	protected final void internalSetTemperature(Object value) {
		_temperature = value;
	}

	/**
	 * Whether {@link #getTemperature()} has a value.
	 */
	public final boolean hasTemperature() {
		return _temperature != null;
	}

	/**
	 * The "top_p" property.
	 */
	public final Object getTopP() {
		return _topP;
	}

	/**
	 * @see #getTopP()
	 */
	public AnthropicRequest setTopP(Object value) {
		internalSetTopP(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTopP()}.
	 */
	protected final void internalSetTopP(Object value) {
		_topP = value;
	}

	/**
	 * Whether {@link #getTopP()} has a value.
	 */
	public final boolean hasTopP() {
		return _topP != null;
	}

	/**
	 * The "top_k" property.
	 */
	public final Object getTopK() {
		return _topK;
	}

	/**
	 * @see #getTopK()
	 */
	public AnthropicRequest setTopK(Object value) {
		internalSetTopK(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTopK()}.
	 */
	protected final void internalSetTopK(Object value) {
		_topK = value;
	}

	/**
	 * Whether {@link #getTopK()} has a value.
	 */
	public final boolean hasTopK() {
		return _topK != null;
	}

	/**
	 * The "system" property.
	 */
	public final Object getSystem() {
		return _system;
	}

	/**
	 * @see #getSystem()
	 */
	public AnthropicRequest setSystem(Object value) {
		internalSetSystem(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSystem()}.
	 */
	protected final void internalSetSystem(Object value) {
		_system = value;
	}

	/**
	 * Whether {@link #getSystem()} has a value.
	 */
	public final boolean hasSystem() {
		return _system != null;
	}

	/**
	 * The "messages" property.
	 */
	public final Object getMessages() {
		return _messages;
	}

	/**
	 * @see #getMessages()
	 */
	public AnthropicRequest setMessages(Object value) {
		internalSetMessages(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMessages()}.
	 */
	protected final void internalSetMessages(Object value) {
		_messages = value;
	}

	/**
	 * Whether {@link #getMessages()} has a value.
	 */
	public final boolean hasMessages() {
		return _messages != null;
	}

	/**
	 * The "tools" property.
	 */
	public final Object getTools() {
		return _tools;
	}

	/**
	 * @see #getTools()
	 */
	public AnthropicRequest setTools(Object value) {
		internalSetTools(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTools()}.
	 */
	protected final void internalSetTools(Object value) {
		_tools = value;
	}

	/**
	 * Whether {@link #getTools()} has a value.
	 */
	public final boolean hasTools() {
		return _tools != null;
	}

	/**
	 * The "tool_choice" property.
	 */
	public final Object getToolChoice() {
		return _toolChoice;
	}

	/**
	 * @see #getToolChoice()
	 */
	public AnthropicRequest setToolChoice(Object value) {
		internalSetToolChoice(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolChoice()}.
	 */
	protected final void internalSetToolChoice(Object value) {
		_toolChoice = value;
	}

	/**
	 * Whether {@link #getToolChoice()} has a value.
	 */
	public final boolean hasToolChoice() {
		return _toolChoice != null;
	}

	/**
	 * The "thinking" property.
	 */
	public final Object getThinking() {
		return _thinking;
	}

	/**
	 * @see #getThinking()
	 */
	public AnthropicRequest setThinking(Object value) {
		internalSetThinking(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getThinking()}.
	 */
	protected final void internalSetThinking(Object value) {
		_thinking = value;
	}

	/**
	 * Whether {@link #getThinking()} has a value.
	 */
	public final boolean hasThinking() {
		return _thinking != null;
	}

	/**
	 * The "output_config" property.
	 */
	public final Object getOutputConfig() {
		return _outputConfig;
	}

	/**
	 * @see #getOutputConfig()
	 */
	public AnthropicRequest setOutputConfig(Object value) {
		internalSetOutputConfig(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOutputConfig()}.
	 */
	protected final void internalSetOutputConfig(Object value) {
		_outputConfig = value;
	}

	/**
	 * Whether {@link #getOutputConfig()} has a value.
	 */
	public final boolean hasOutputConfig() {
		return _outputConfig != null;
	}

	@Override
	public String jsonType() {
		return ANTHROPIC_REQUEST__TYPE;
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
			case MODEL__PROP: return getModel();
			case MAX_TOKENS__PROP: return getMaxTokens();
			case STREAM__PROP: return isStream();
			case TEMPERATURE__PROP: return getTemperature();
			case TOP_P__PROP: return getTopP();
			case TOP_K__PROP: return getTopK();
			case SYSTEM__PROP: return getSystem();
			case MESSAGES__PROP: return getMessages();
			case TOOLS__PROP: return getTools();
			case TOOL_CHOICE__PROP: return getToolChoice();
			case THINKING__PROP: return getThinking();
			case OUTPUT_CONFIG__PROP: return getOutputConfig();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Unknown field names fall through the switch and are silently ignored.
			case MODEL__PROP: internalSetModel((String) value); break;
			// The unboxing casts throw NullPointerException when value is null, and
			// ClassCastException when it is a number of another boxed type, such as Long.
			case MAX_TOKENS__PROP: internalSetMaxTokens((Integer) value); break;
			case STREAM__PROP: internalSetStream((Boolean) value); break;
			case TEMPERATURE__PROP: internalSetTemperature((Object) value); break;
			case TOP_P__PROP: internalSetTopP((Object) value); break;
			case TOP_K__PROP: internalSetTopK((Object) value); break;
			case SYSTEM__PROP: internalSetSystem((Object) value); break;
			case MESSAGES__PROP: internalSetMessages((Object) value); break;
			case TOOLS__PROP: internalSetTools((Object) value); break;
			case TOOL_CHOICE__PROP: internalSetToolChoice((Object) value); break;
			case THINKING__PROP: internalSetThinking((Object) value); break;
			case OUTPUT_CONFIG__PROP: internalSetOutputConfig((Object) value); break;
		}
	}

	/**
	 * Creates a new {@link AnthropicRequest} and configures it from the given JSON input.
	 */
	public static AnthropicRequest readAnthropicRequest(JsonReader in) throws IOException {
		AnthropicRequest result = new AnthropicRequest();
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
		// Model, max_tokens and stream are written unconditionally, even at their defaults ("", 0,
		// false).
		out.name(MODEL__PROP);
		out.value(getModel());
		out.name(MAX_TOKENS__PROP);
		out.value(getMaxTokens());
		out.name(STREAM__PROP);
		out.value(isStream());
		// Each Object-typed field is written only when non-null, so unset optional parameters are
		// omitted from the JSON rather than sent as null.
		if (hasTemperature()) {
			out.name(TEMPERATURE__PROP);
			JsonUtil.writeJsonValue(out, getTemperature());
		}
		if (hasTopP()) {
			out.name(TOP_P__PROP);
			JsonUtil.writeJsonValue(out, getTopP());
		}
		if (hasTopK()) {
			out.name(TOP_K__PROP);
			JsonUtil.writeJsonValue(out, getTopK());
		}
		if (hasSystem()) {
			out.name(SYSTEM__PROP);
			JsonUtil.writeJsonValue(out, getSystem());
		}
		if (hasMessages()) {
			out.name(MESSAGES__PROP);
			JsonUtil.writeJsonValue(out, getMessages());
		}
		if (hasTools()) {
			out.name(TOOLS__PROP);
			JsonUtil.writeJsonValue(out, getTools());
		}
		if (hasToolChoice()) {
			out.name(TOOL_CHOICE__PROP);
			JsonUtil.writeJsonValue(out, getToolChoice());
		}
		if (hasThinking()) {
			out.name(THINKING__PROP);
			JsonUtil.writeJsonValue(out, getThinking());
		}
		if (hasOutputConfig()) {
			out.name(OUTPUT_CONFIG__PROP);
			JsonUtil.writeJsonValue(out, getOutputConfig());
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case MODEL__PROP: {
				// A JSON null here is read through the optional-string helper, so _model can end
				// up null despite its empty-string initializer.
				setModel(JsonUtil.nextStringOptional(in));
				break;
			}
			case MAX_TOKENS__PROP: {
				setMaxTokens(in.nextInt());
				break;
			}
			case STREAM__PROP: {
				setStream(in.nextBoolean());
				break;
			}
			case TEMPERATURE__PROP: {
				// Reads whatever JSON value is present (number, string, object, array) without
				// checking its type.
				setTemperature(JsonUtil.nextJsonValue(in));
				break;
			}
			case TOP_P__PROP: {
				setTopP(JsonUtil.nextJsonValue(in));
				break;
			}
			case TOP_K__PROP: {
				setTopK(JsonUtil.nextJsonValue(in));
				break;
			}
			case SYSTEM__PROP: {
				setSystem(JsonUtil.nextJsonValue(in));
				break;
			}
			case MESSAGES__PROP: {
				setMessages(JsonUtil.nextJsonValue(in));
				break;
			}
			case TOOLS__PROP: {
				setTools(JsonUtil.nextJsonValue(in));
				break;
			}
			case TOOL_CHOICE__PROP: {
				setToolChoice(JsonUtil.nextJsonValue(in));
				break;
			}
			case THINKING__PROP: {
				setThinking(JsonUtil.nextJsonValue(in));
				break;
			}
			case OUTPUT_CONFIG__PROP: {
				setOutputConfig(JsonUtil.nextJsonValue(in));
				break;
			}
			default:
				// Fields not listed above are delegated to the base class.
				super.readField(in, field);
		}
	}

	/**
	 * Order here mirrors the write order in writeFields and is the order reflective callers see.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
		MODEL__PROP,
		MAX_TOKENS__PROP,
		STREAM__PROP,
		TEMPERATURE__PROP,
		TOP_P__PROP,
		TOP_K__PROP,
		SYSTEM__PROP,
		MESSAGES__PROP,
		TOOLS__PROP,
		TOOL_CHOICE__PROP,
		THINKING__PROP,
		OUTPUT_CONFIG__PROP
	}));

	/**
	 * Empty: no property of this type is excluded from serialization.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
	})));

}
