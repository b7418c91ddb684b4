/*
 * Breaks context-window usage down into token counts for the system prompt, tool definitions,
 * conversation messages and tool results, plus the number of declared tools and the names of
 * loaded skills, and converts this to and from JSON. The five int properties and the one string
 * list follow the same pattern: a chainable public setter calls a protected final internal setter,
 * which the reflective set(String, Object) also calls. The skill list is a final ArrayList owned
 * by the object and refilled in place, so a reference from getLoadedSkills stays valid. No code
 * here sums the counts or checks them against each other; each is stored exactly as given.
 */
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
 * Per-category breakdown of the context-window token usage.
 */
public class ContextCompositionDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ContextCompositionDto} type in JSON format. */
	public static final String CONTEXT_COMPOSITION_DTO__TYPE = "ContextCompositionDto";

	/** The number of tokens occupied by the system prompt. */
	public static final String SYSTEM_PROMPT_TOKENS__PROP = "systemPromptTokens";

	/** The number of tokens occupied by the declared tool definitions. */
	public static final String TOOL_DEFINITION_TOKENS__PROP = "toolDefinitionTokens";

	/** The number of tokens occupied by the conversation messages. */
	public static final String MESSAGE_TOKENS__PROP = "messageTokens";

	/** The number of tokens occupied by tool results. */
	public static final String TOOL_RESULT_TOKENS__PROP = "toolResultTokens";

	/** The number of declared tools. */
	public static final String TOOL_COUNT__PROP = "toolCount";

	/** The names of the loaded skills. */
	public static final String LOADED_SKILLS__PROP = "loadedSkills";

	/**
	 * Creates a {@link ContextCompositionDto} instance.
	 */
	public static ContextCompositionDto create() {
		// Every count starts at 0 and the skill list starts empty.
		return new ContextCompositionDto();
	}

	/**
	 * The number of tokens occupied by the system prompt.
	 */
	private int _systemPromptTokens = 0;

	/**
	 * The number of tokens occupied by the declared tool definitions.
	 */
	private int _toolDefinitionTokens = 0;

	/**
	 * The number of tokens occupied by the conversation messages.
	 */
	private int _messageTokens = 0;

	/**
	 * The number of tokens occupied by tool results.
	 */
	private int _toolResultTokens = 0;

	/**
	 * The number of declared tools.
	 */
	private int _toolCount = 0;

	/**
	 * The names of the loaded skills.
	 */
	private final List<String> _loadedSkills = new ArrayList<>();

	/**
	 * Constructor for {@link ContextCompositionDto}.
	 */
	protected ContextCompositionDto() {
		super();
	}

	/**
	 * The number of tokens occupied by the system prompt.
	 */
	public final int getSystemPromptTokens() {
		return _systemPromptTokens;
	}

	/**
	 * @see #getSystemPromptTokens()
	 */
	public ContextCompositionDto setSystemPromptTokens(int value) {
		internalSetSystemPromptTokens(value);
		// Returns this so a full breakdown can be built in one chain, e.g.
		// create().setSystemPromptTokens(1500).setToolDefinitionTokens(4000).setToolCount(12).
		return this;
	}

	/**
	 * Internal setter for {@link #getSystemPromptTokens()} without chain call utility.
	 */
	protected final void internalSetSystemPromptTokens(int value) {
		// Any int is accepted, negative values included; nothing checks the range.
		_systemPromptTokens = value;
	}

	/**
	 * The number of tokens occupied by the declared tool definitions.
	 */
	public final int getToolDefinitionTokens() {
		return _toolDefinitionTokens;
	}

	/**
	 * @see #getToolDefinitionTokens()
	 */
	public ContextCompositionDto setToolDefinitionTokens(int value) {
		internalSetToolDefinitionTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolDefinitionTokens()} without chain call utility.
	 */
	protected final void internalSetToolDefinitionTokens(int value) {
		_toolDefinitionTokens = value;
	}

	/**
	 * The number of tokens occupied by the conversation messages.
	 */
	public final int getMessageTokens() {
		return _messageTokens;
	}

	/**
	 * @see #getMessageTokens()
	 */
	public ContextCompositionDto setMessageTokens(int value) {
		internalSetMessageTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getMessageTokens()} without chain call utility.
	 */
	protected final void internalSetMessageTokens(int value) {
		_messageTokens = value;
	}

	/**
	 * The number of tokens occupied by tool results.
	 */
	public final int getToolResultTokens() {
		return _toolResultTokens;
	}

	/**
	 * @see #getToolResultTokens()
	 */
	public ContextCompositionDto setToolResultTokens(int value) {
		internalSetToolResultTokens(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolResultTokens()} without chain call utility.
	 */
	protected final void internalSetToolResultTokens(int value) {
		_toolResultTokens = value;
	}

	/**
	 * The number of declared tools.
	 */
	public final int getToolCount() {
		// Counts tools, not tokens, unlike the four other int properties.
		return _toolCount;
	}

	/**
	 * @see #getToolCount()
	 */
	public ContextCompositionDto setToolCount(int value) {
		internalSetToolCount(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getToolCount()} without chain call utility.
	 */
	protected final void internalSetToolCount(int value) {
		_toolCount = value;
	}

	/**
	 * The names of the loaded skills.
	 */
	public final List<String> getLoadedSkills() {
		// Returns the live internal list; changes made through it are seen by writeFields and get.
		return _loadedSkills;
	}

	/**
	 * @see #getLoadedSkills()
	 */
	public ContextCompositionDto setLoadedSkills(List<? extends String> value) {
		internalSetLoadedSkills(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLoadedSkills()} without chain call utility.
	 */
	protected final void internalSetLoadedSkills(List<? extends String> value) {
		// Null is not checked: clear runs first and addAll then throws NullPointerException.
		_loadedSkills.clear();
		// Elements are copied into the owned list in order; e.g. setting ["search","code"] over
		// ["old"] leaves exactly ["search","code"].
		_loadedSkills.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getLoadedSkills()} list.
	 */
	public ContextCompositionDto addLoadedSkill(String value) {
		internalAddLoadedSkill(value);
		return this;
	}

	/**
	 * Implementation of {@link #addLoadedSkill(String)} without chain call utility.
	 */
	protected final void internalAddLoadedSkill(String value) {
		// Appends without checking for duplicates, so the same skill name can appear twice.
		_loadedSkills.add(value);
	}

	/**
	 * Removes a value from the {@link #getLoadedSkills()} list.
	 */
	public final void removeLoadedSkill(String value) {
		// Removes only the first equal entry; if a name was added twice, one copy stays.
		_loadedSkills.remove(value);
	}

	@Override
	public String jsonType() {
		return CONTEXT_COMPOSITION_DTO__TYPE;
	}

	/**
	 * All properties of {@link ContextCompositionDto}.
	 * 
	 * @see #properties()
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(SYSTEM_PROMPT_TOKENS__PROP, TOOL_DEFINITION_TOKENS__PROP, MESSAGE_TOKENS__PROP, TOOL_RESULT_TOKENS__PROP, TOOL_COUNT__PROP, LOADED_SKILLS__PROP));

	@Override
	public List<String> properties() {
		// Returns the shared unmodifiable list, whose order matches the write order in
		// writeFields.
		return PROPERTIES;
	}

	/**
	 * Names of transient properties of {@link ContextCompositionDto}.
	 * 
	 * @see de.haumacher.msgbuf.data.ReflectiveDataObject#transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.<String> asList()));

	@Override
	public Set<String> transientProperties() {
		// No property is transient here; the set is empty and unmodifiable.
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String property) {
		// Int values come back boxed, the skill list is returned live rather than copied, and
		// unknown names give null.
		switch (property) {
			case SYSTEM_PROMPT_TOKENS__PROP: return getSystemPromptTokens();
			case TOOL_DEFINITION_TOKENS__PROP: return getToolDefinitionTokens();
			case MESSAGE_TOKENS__PROP: return getMessageTokens();
			case TOOL_RESULT_TOKENS__PROP: return getToolResultTokens();
			case TOOL_COUNT__PROP: return getToolCount();
			case LOADED_SKILLS__PROP: return getLoadedSkills();
		}
		return null;
	}

	@Override
	public void set(String property, Object value) {
		switch (property) {
			// Int casts need an Integer: null throws NullPointerException on unboxing and other
			// types throw ClassCastException; unknown names are ignored.
			case SYSTEM_PROMPT_TOKENS__PROP: internalSetSystemPromptTokens((Integer) value); break;
			case TOOL_DEFINITION_TOKENS__PROP: internalSetToolDefinitionTokens((Integer) value); break;
			case MESSAGE_TOKENS__PROP: internalSetMessageTokens((Integer) value); break;
			case TOOL_RESULT_TOKENS__PROP: internalSetToolResultTokens((Integer) value); break;
			case TOOL_COUNT__PROP: internalSetToolCount((Integer) value); break;
			// Conversions.asList turns the raw value into a List<String>, which is then copied in
			// through the internal setter.
			case LOADED_SKILLS__PROP: internalSetLoadedSkills(Conversions.asList(String.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ContextCompositionDto readContextCompositionDto(JsonReader in) throws IOException {
		// Properties missing from the JSON keep their defaults; e.g. input with only toolCount
		// gives zeros elsewhere and no skills.
		ContextCompositionDto result = new ContextCompositionDto();
		result.readContent(in);
		return result;
	}



	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		// Delegates to the base writeContent, which calls writeFields below; writeTo is final, so
		// subclasses change the output only through writeFields.
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Base fields first, then the six properties in PROPERTIES order; every key is written,
		// even at 0 or with an empty list.
		super.writeFields(out);
		out.name(SYSTEM_PROMPT_TOKENS__PROP);
		out.value(getSystemPromptTokens());
		out.name(TOOL_DEFINITION_TOKENS__PROP);
		out.value(getToolDefinitionTokens());
		out.name(MESSAGE_TOKENS__PROP);
		out.value(getMessageTokens());
		out.name(TOOL_RESULT_TOKENS__PROP);
		out.value(getToolResultTokens());
		out.name(TOOL_COUNT__PROP);
		out.value(getToolCount());
		out.name(LOADED_SKILLS__PROP);
		// Example: skills "a" and "b" are written as "loadedSkills":["a","b"], and no skills as
		// [].
		out.beginArray();
		for (String x : getLoadedSkills()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case SYSTEM_PROMPT_TOKENS__PROP: {
				setSystemPromptTokens(in.nextInt());
				break;
			}
			case TOOL_DEFINITION_TOKENS__PROP: {
				setToolDefinitionTokens(in.nextInt());
				break;
			}
			case MESSAGE_TOKENS__PROP: {
				setMessageTokens(in.nextInt());
				break;
			}
			case TOOL_RESULT_TOKENS__PROP: {
				setToolResultTokens(in.nextInt());
				break;
			}
			case TOOL_COUNT__PROP: {
				setToolCount(in.nextInt());
				break;
			}
			case LOADED_SKILLS__PROP: {
				// Collects into a fresh list and copies it in afterwards, so reading replaces the
				// current skills instead of extending them.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Each element is read with JsonUtil.nextStringOptional, the same call these
					// classes use for their other string properties.
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setLoadedSkills(newValue);
				break;
			}
			default:
				// Keys this type does not handle are passed to the base class.
				super.readField(in, field);
				break;
		}
	}

}
