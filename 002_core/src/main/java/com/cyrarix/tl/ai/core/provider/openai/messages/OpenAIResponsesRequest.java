/*
 * Holds the request body of a Responses call as a msgbuf data object and reads or writes it as
 * JSON. It has four typed scalars (model, max_output_tokens, stream and store) and six Object
 * fields (instructions, reasoning, input, tools, text and tool_choice), whose values are
 * JSON-shaped Java objects such as maps, lists and strings. writeFields always emits the scalars,
 * but emits an Object field only when it is non-null, which its has-method reports. readField
 * fills the Object fields with generic JSON values. Every setter returns this, so calls can be
 * chained as OpenAIResponsesRequestBuilder does.
 */
package com.cyrarix.tl.ai.core.provider.openai.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

/**
 * Request body for the OpenAI Responses API ({@code POST /responses}).
 *
 * <p>Opaque mixed content (the {@code input} item list, tool definitions,
 * {@code tool_choice}) uses {@code Object} fields.</p>
 */
public class OpenAIResponsesRequest extends AbstractDataObject implements de.haumacher.msgbuf.data.ReflectiveDataObject {

	/** Type identifier for the instances of this class. */
	public static final String OPEN_AIRESPONSES_REQUEST__TYPE = "OpenAIResponsesRequest";
	
	/** JSON field name of the property {@link #_model}. */
	public static final String MODEL__PROP = "model";
	
	/** JSON field name of the property {@link #_maxOutputTokens}. */
	public static final String MAX_OUTPUT_TOKENS__PROP = "max_output_tokens";
	
	/** JSON field name of the property {@link #_stream}. */
	public static final String STREAM__PROP = "stream";
	
	/** JSON field name of the property {@link #_store}. */
	public static final String STORE__PROP = "store";
	
	/** JSON field name of the property {@link #_instructions}. */
	public static final String INSTRUCTIONS__PROP = "instructions";
	
	/** JSON field name of the property {@link #_reasoning}. */
	public static final String REASONING__PROP = "reasoning";
	
	/** JSON field name of the property {@link #_input}. */
	public static final String INPUT__PROP = "input";
	
	/** JSON field name of the property {@link #_tools}. */
	public static final String TOOLS__PROP = "tools";
	
	/** JSON field name of the property {@link #_text}. */
	public static final String TEXT__PROP = "text";
	
	/** JSON field name of the property {@link #_toolChoice}. */
	public static final String TOOL_CHOICE__PROP = "tool_choice";
	
	/**
	 * Creates a new {@link OpenAIResponsesRequest} instance.
	 */
	public static OpenAIResponsesRequest create() {
		return new OpenAIResponsesRequest();
	}
	
	/**
	 * The scalars default to "", 0 and false and are always serialized. An unset model is
	 * therefore sent as an empty string, and an unset limit as 0.
	 */
	private String _model = "";
	
	private int _maxOutputTokens = 0;
	
	private boolean _stream = false;
	
	private boolean _store = false;
	
	/**
	 * The Object fields start as null, which means absent: each is left out of the JSON until it
	 * holds a non-null value. Setting one back to null removes it from the output again.
	 */
	private Object _instructions = null;
	
	private Object _reasoning = null;
	
	private Object _input = null;
	
	private Object _tools = null;
	
	private Object _text = null;
	
	private Object _toolChoice = null;
	
	/**
	 * @see #OPEN_AIRESPONSES_REQUEST__TYPE
	 */
	protected OpenAIResponsesRequest() {
		super();
	}
	
	/**
	 * @return Value of {@link #_model}.
	 */
	public final String getModel() {
		return _model;
	}
	
	/**
	 * Sets the {@link #_model} field.
	 * 
	 * @see #getModel()
	 */
	public OpenAIResponsesRequest setModel(String value) {
		internalSetModel(value);
		return this;
	}
	
	/** Implementation of {@link #setModel(String)}. */
	protected final void internalSetModel(String value) {
		this._model = value;
	}
	
	/**
	 * @return Value of {@link #_maxOutputTokens}.
	 */
	public final int getMaxOutputTokens() {
		return _maxOutputTokens;
	}
	
	/**
	 * Sets the {@link #_maxOutputTokens} field.
	 * 
	 * @see #getMaxOutputTokens()
	 */
	public OpenAIResponsesRequest setMaxOutputTokens(int value) {
		internalSetMaxOutputTokens(value);
		return this;
	}
	
	/** Implementation of {@link #setMaxOutputTokens(int)}. */
	protected final void internalSetMaxOutputTokens(int value) {
		this._maxOutputTokens = value;
	}
	
	/**
	 * @return Value of {@link #_stream}.
	 */
	public final boolean isStream() {
		return _stream;
	}
	
	/**
	 * Sets the {@link #_stream} field.
	 * 
	 * @see #isStream()
	 */
	public OpenAIResponsesRequest setStream(boolean value) {
		internalSetStream(value);
		return this;
	}
	
	/** Implementation of {@link #setStream(boolean)}. */
	protected final void internalSetStream(boolean value) {
		this._stream = value;
	}
	
	/**
	 * @return Value of {@link #_store}.
	 */
	public final boolean isStore() {
		return _store;
	}
	
	/**
	 * Sets the {@link #_store} field.
	 * 
	 * @see #isStore()
	 */
	public OpenAIResponsesRequest setStore(boolean value) {
		internalSetStore(value);
		return this;
	}
	
	/** Implementation of {@link #setStore(boolean)}. */
	protected final void internalSetStore(boolean value) {
		this._store = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getInstructions()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasInstructions() {
		// The has-methods test only for null. An empty string or an empty list therefore counts as
		// set and is written.
		return _instructions != null;
	}
	
	/**
	 * @return Value of {@link #_instructions}.
	 */
	public final Object getInstructions() {
		return _instructions;
	}
	
	/**
	 * Sets the {@link #_instructions} field.
	 * 
	 * @see #getInstructions()
	 * @see #hasInstructions()
	 */
	public OpenAIResponsesRequest setInstructions(Object value) {
		internalSetInstructions(value);
		return this;
	}
	
	/** Implementation of {@link #setInstructions(Object)}. */
	protected final void internalSetInstructions(Object value) {
		this._instructions = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getReasoning()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasReasoning() {
		return _reasoning != null;
	}
	
	/**
	 * @return Value of {@link #_reasoning}.
	 */
	public final Object getReasoning() {
		return _reasoning;
	}
	
	/**
	 * Sets the {@link #_reasoning} field.
	 * 
	 * @see #getReasoning()
	 * @see #hasReasoning()
	 */
	public OpenAIResponsesRequest setReasoning(Object value) {
		internalSetReasoning(value);
		return this;
	}
	
	/** Implementation of {@link #setReasoning(Object)}. */
	protected final void internalSetReasoning(Object value) {
		this._reasoning = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getInput()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasInput() {
		return _input != null;
	}
	
	/**
	 * @return Value of {@link #_input}.
	 */
	public final Object getInput() {
		return _input;
	}
	
	/**
	 * Sets the {@link #_input} field.
	 * 
	 * @see #getInput()
	 * @see #hasInput()
	 */
	public OpenAIResponsesRequest setInput(Object value) {
		internalSetInput(value);
		return this;
	}
	
	/** Implementation of {@link #setInput(Object)}. */
	protected final void internalSetInput(Object value) {
		this._input = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getTools()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasTools() {
		return _tools != null;
	}
	
	/**
	 * @return Value of {@link #_tools}.
	 */
	public final Object getTools() {
		return _tools;
	}
	
	/**
	 * Sets the {@link #_tools} field.
	 * 
	 * @see #getTools()
	 * @see #hasTools()
	 */
	public OpenAIResponsesRequest setTools(Object value) {
		internalSetTools(value);
		return this;
	}
	
	/** Implementation of {@link #setTools(Object)}. */
	protected final void internalSetTools(Object value) {
		this._tools = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getText()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasText() {
		return _text != null;
	}
	
	/**
	 * @return Value of {@link #_text}.
	 */
	public final Object getText() {
		return _text;
	}
	
	/**
	 * Sets the {@link #_text} field.
	 * 
	 * @see #getText()
	 * @see #hasText()
	 */
	public OpenAIResponsesRequest setText(Object value) {
		internalSetText(value);
		return this;
	}
	
	/** Implementation of {@link #setText(Object)}. */
	protected final void internalSetText(Object value) {
		this._text = value;
	}
	
	/**
	 * @return <code>true</code> if {@link #getToolChoice()} has been set, <code>false</code> otherwise.
	 */
	public final boolean hasToolChoice() {
		return _toolChoice != null;
	}
	
	/**
	 * @return Value of {@link #_toolChoice}.
	 */
	public final Object getToolChoice() {
		return _toolChoice;
	}
	
	/**
	 * Sets the {@link #_toolChoice} field.
	 * 
	 * @see #getToolChoice()
	 * @see #hasToolChoice()
	 */
	public OpenAIResponsesRequest setToolChoice(Object value) {
		internalSetToolChoice(value);
		return this;
	}
	
	/** Implementation of {@link #setToolChoice(Object)}. */
	protected final void internalSetToolChoice(Object value) {
		this._toolChoice = value;
	}
	
	@Override
	public String jsonType() {
		return OPEN_AIRESPONSES_REQUEST__TYPE;
	}
	
	/**
	 * Lists every JSON name in the same order that writeFields emits them.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(
			java.util.Arrays.asList(
			new String[] {
					"model", 
					"max_output_tokens", 
					"stream", 
					"store", 
					"instructions", 
					"reasoning", 
					"input", 
					"tools", 
					"text", 
					"tool_choice", 
			}
	));
	
	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}
	
	/**
	 * No property is transient, so this set is empty.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES;
	static {
		java.util.HashSet<String> tmp = new java.util.HashSet<>();
		tmp.addAll(java.util.Arrays.asList(new String[] {
		}));
		TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(tmp);
	}
	
	@Override
	public java.util.Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	
	/**
	 * Unknown names return null. Scalar values come back boxed. An unset Object field also returns
	 * null, so a null result alone does not tell an unknown name apart from an absent value.
	 */
	@Override
	public Object get(String field) {
		switch (field) {
			case MODEL__PROP: return getModel();
			case MAX_OUTPUT_TOKENS__PROP: return getMaxOutputTokens();
			case STREAM__PROP: return isStream();
			case STORE__PROP: return isStore();
			case INSTRUCTIONS__PROP: return getInstructions();
			case REASONING__PROP: return getReasoning();
			case INPUT__PROP: return getInput();
			case TOOLS__PROP: return getTools();
			case TEXT__PROP: return getText();
			case TOOL_CHOICE__PROP: return getToolChoice();
			default: return null;
		}
	}
	
	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored. The int and boolean cases unbox, so they need an Integer or a
		// Boolean and throw NullPointerException on null. The Object cases accept any value,
		// including null.
		switch (field) {
			case MODEL__PROP: internalSetModel(
				(java.lang.String) value
			); break;
			case MAX_OUTPUT_TOKENS__PROP: internalSetMaxOutputTokens(
				(int) value
			); break;
			case STREAM__PROP: internalSetStream(
				(boolean) value
			); break;
			case STORE__PROP: internalSetStore(
				(boolean) value
			); break;
			case INSTRUCTIONS__PROP: internalSetInstructions(
				(java.lang.Object) value
			); break;
			case REASONING__PROP: internalSetReasoning(
				(java.lang.Object) value
			); break;
			case INPUT__PROP: internalSetInput(
				(java.lang.Object) value
			); break;
			case TOOLS__PROP: internalSetTools(
				(java.lang.Object) value
			); break;
			case TEXT__PROP: internalSetText(
				(java.lang.Object) value
			); break;
			case TOOL_CHOICE__PROP: internalSetToolChoice(
				(java.lang.Object) value
			); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static OpenAIResponsesRequest readOpenAIResponsesRequest(JsonReader in) throws java.io.IOException {
		// Uses the protected constructor directly. readContent is inherited from
		// AbstractDataObject, and the field names it reads arrive in readField below.
		OpenAIResponsesRequest result = new OpenAIResponsesRequest();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws java.io.IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws java.io.IOException {
		// The key order is fixed: superclass fields, then model, max_output_tokens, stream and
		// store, then each non-null Object field in declaration order. Example: a request with
		// only model "m" set produces, from this class, exactly model "m", max_output_tokens 0,
		// stream false and store false.
		super.writeFields(out);
		out.name(MODEL__PROP);
		out.value(getModel());
		out.name(MAX_OUTPUT_TOKENS__PROP);
		out.value(getMaxOutputTokens());
		out.name(STREAM__PROP);
		out.value(isStream());
		out.name(STORE__PROP);
		out.value(isStore());
		if (hasInstructions()) {
			out.name(INSTRUCTIONS__PROP);
			// The values given to writeJsonValue are the nested maps, lists, strings and numbers
			// that OpenAIResponsesRequestBuilder builds. Each Object field should hold only such
			// JSON-shaped values.
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getInstructions());
		}
		if (hasReasoning()) {
			out.name(REASONING__PROP);
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getReasoning());
		}
		if (hasInput()) {
			out.name(INPUT__PROP);
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getInput());
		}
		if (hasTools()) {
			out.name(TOOLS__PROP);
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getTools());
		}
		if (hasText()) {
			out.name(TEXT__PROP);
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getText());
		}
		if (hasToolChoice()) {
			out.name(TOOL_CHOICE__PROP);
			com.cyrarix.tl.ai.core.provider.JsonUtil.writeJsonValue(out, getToolChoice());
		}
	}
	
	@Override
	protected void readField(JsonReader in, String field) throws java.io.IOException {
		switch (field) {
			case MODEL__PROP: {
				setModel(de.haumacher.msgbuf.json.JsonUtil.nextStringOptional(in));
				break;
			}
			case MAX_OUTPUT_TOKENS__PROP: {
				// nextInt expects a JSON number that fits into an int.
				setMaxOutputTokens(in.nextInt());
				break;
			}
			case STREAM__PROP: {
				setStream(in.nextBoolean());
				break;
			}
			case STORE__PROP: {
				setStore(in.nextBoolean());
				break;
			}
			case INSTRUCTIONS__PROP: {
				// Each Object field is read as a generic JSON value. Instructions, for example,
				// may come back as any JSON type, not only as a string.
				setInstructions(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			case REASONING__PROP: {
				setReasoning(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			case INPUT__PROP: {
				setInput(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			case TOOLS__PROP: {
				setTools(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			case TEXT__PROP: {
				setText(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			case TOOL_CHOICE__PROP: {
				setToolChoice(com.cyrarix.tl.ai.core.provider.JsonUtil.nextJsonValue(in));
				break;
			}
			// Field names not handled here are passed to the superclass readField.
			default: super.readField(in, field);
		}
	}
	
}
