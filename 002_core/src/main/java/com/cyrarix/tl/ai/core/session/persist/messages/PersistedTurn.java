/*
 * Holds one persisted conversation turn as a JSON-serializable data object: identity and metadata
 * strings, a turn number and timestamp, optional token usage and context composition records, and
 * three ordered lists of sources, user parts and assistant parts. Instances come either from
 * create() followed by chained setters, or from readPersistedTurn, which feeds each JSON property
 * name through readField into the public setters. writeTo emits the same properties in a fixed
 * order, omitting only the three nullable nested records when they are unset. The reflective
 * get/set pair and PROPERTIES expose the same property names for generic access by name.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;

/**
 * The constructor is protected and the public setters are not final, so a subclass can override
 * them. readField goes through those overridable setters, while set(String, Object) calls the
 * final internalSet methods and so bypasses any override.
 */
public class PersistedTurn extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of the type {@link PersistedTurn}. **/
	public static final String PERSISTED_TURN__TYPE = "PersistedTurn";

	/** Property name of {@link #getId()}. **/
	public static final String ID__PROP = "id";

	/** Property name of {@link #getTurnNumber()}. **/
	public static final String TURN_NUMBER__PROP = "turnNumber";

	/** Property name of {@link #getTimestamp()}. **/
	public static final String TIMESTAMP__PROP = "timestamp";

	/** Property name of {@link #getModel()}. **/
	public static final String MODEL__PROP = "model";

	/** Property name of {@link #getProvider()}. **/
	public static final String PROVIDER__PROP = "provider";

	/** Property name of {@link #getUsage()}. **/
	public static final String USAGE__PROP = "usage";

	/** Property name of {@link #getLastIterationUsage()}. **/
	public static final String LAST_ITERATION_USAGE__PROP = "lastIterationUsage";

	/** Property name of {@link #getContextComposition()}. **/
	public static final String CONTEXT_COMPOSITION__PROP = "contextComposition";

	/** Property name of {@link #getTurnContext()}. **/
	public static final String TURN_CONTEXT__PROP = "turnContext";

	/** Property name of {@link #getSources()}. **/
	public static final String SOURCES__PROP = "sources";

	/** Property name of {@link #getUserParts()}. **/
	public static final String USER_PARTS__PROP = "userParts";

	/** Property name of {@link #getAssistantParts()}. **/
	public static final String ASSISTANT_PARTS__PROP = "assistantParts";

	/** Property name of {@link #getContentHtml()}. **/
	public static final String CONTENT_HTML__PROP = "contentHtml";

	/** Creates an instance of {@link PersistedTurn}. **/
	public static PersistedTurn create() {
		// The new instance holds every default below: empty strings, zero numbers, null nested
		// records and empty lists.
		return new PersistedTurn();
	}

	/**
	 * String and numeric properties start at empty or zero rather than null, and writeFields
	 * always emits them, so a fresh turn serializes with "id" as an empty string and "turnNumber"
	 * as 0.
	 */
	private String _id = "";

	private int _turnNumber = 0;

	private long _timestamp = 0L;

	private String _model = "";

	private String _provider = "";

	/**
	 * Null means the usage is absent; writeFields skips the property in that case instead of
	 * writing a JSON null.
	 */
	private com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto _usage = null;

	private com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto _lastIterationUsage = null;

	private com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto _contextComposition = null;

	private String _turnContext = "";

	/**
	 * The list is final and never reassigned, so the setters replace its contents in place. A
	 * reference obtained from getSources() therefore stays attached to this turn after a later
	 * setSources call.
	 */
	private final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto> _sources = new java.util.ArrayList<>();

	private final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> _userParts = new java.util.ArrayList<>();

	private final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> _assistantParts =
		new java.util.ArrayList<>();

	private String _contentHtml = "";

	/** Constructor for {@link PersistedTurn}. */
	protected PersistedTurn() {
		super();
	}

	public final String getId() {
		return _id;
	}

	/**
	 * @see #getId()
	 */
	public PersistedTurn setId(String value) {
		// Returning this allows chains such as
		// create().setId("t1").setTurnNumber(3).setTimestamp(0L).
		internalSetId(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getId()}.
	 */
	protected final void internalSetId(String value) {
		// No null check is made here, unlike the list setters, so a null id is stored as given.
		_id = value;
	}

	public final int getTurnNumber() {
		return _turnNumber;
	}

	/**
	 * @see #getTurnNumber()
	 */
	public PersistedTurn setTurnNumber(int value) {
		internalSetTurnNumber(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTurnNumber()}.
	 */
	protected final void internalSetTurnNumber(int value) {
		_turnNumber = value;
	}

	public final long getTimestamp() {
		return _timestamp;
	}

	/**
	 * @see #getTimestamp()
	 */
	public PersistedTurn setTimestamp(long value) {
		internalSetTimestamp(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTimestamp()}.
	 */
	protected final void internalSetTimestamp(long value) {
		_timestamp = value;
	}

	public final String getModel() {
		return _model;
	}

	/**
	 * @see #getModel()
	 */
	public PersistedTurn setModel(String value) {
		internalSetModel(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getModel()}.
	 */
	protected final void internalSetModel(String value) {
		_model = value;
	}

	public final String getProvider() {
		return _provider;
	}

	/**
	 * @see #getProvider()
	 */
	public PersistedTurn setProvider(String value) {
		internalSetProvider(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getProvider()}.
	 */
	protected final void internalSetProvider(String value) {
		_provider = value;
	}

	/**
	 * The token usage for this turn.
	 */
	public final com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto getUsage() {
		// This may return null; check hasUsage() before dereferencing.
		return _usage;
	}

	/**
	 * @see #getUsage()
	 */
	public PersistedTurn setUsage(com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto value) {
		internalSetUsage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUsage()}.
	 */
	protected final void internalSetUsage(com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto value) {
		_usage = value;
	}

	/**
	 * Test if {@link #getUsage()} has a value.
	 */
	public final boolean hasUsage() {
		// writeFields uses this test to decide whether the "usage" property is emitted at all.
		return _usage != null;
	}

	/**
	 * Token usage of the last LLM iteration of this turn.
	 */
	public final com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto getLastIterationUsage() {
		// Holds a separate record from getUsage(); the two are set, written and read
		// independently, and either can be null while the other is present.
		return _lastIterationUsage;
	}

	/**
	 * @see #getLastIterationUsage()
	 */
	public PersistedTurn setLastIterationUsage(com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto value) {
		internalSetLastIterationUsage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getLastIterationUsage()}.
	 */
	protected final void internalSetLastIterationUsage(
			com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto value) {
		_lastIterationUsage = value;
	}

	/**
	 * Test if {@link #getLastIterationUsage()} has a value.
	 */
	public final boolean hasLastIterationUsage() {
		return _lastIterationUsage != null;
	}

	public final com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto getContextComposition() {
		return _contextComposition;
	}

	/**
	 * @see #getContextComposition()
	 */
	public PersistedTurn setContextComposition(
			com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto value) {
		internalSetContextComposition(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContextComposition()}.
	 */
	protected final void internalSetContextComposition(
			com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto value) {
		_contextComposition = value;
	}

	/**
	 * Test if {@link #getContextComposition()} has a value.
	 */
	public final boolean hasContextComposition() {
		return _contextComposition != null;
	}

	/**
	 * The context of this turn.
	 */
	public final String getTurnContext() {
		return _turnContext;
	}

	/**
	 * @see #getTurnContext()
	 */
	public PersistedTurn setTurnContext(String value) {
		internalSetTurnContext(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getTurnContext()}.
	 */
	protected final void internalSetTurnContext(String value) {
		_turnContext = value;
	}

	/**
	 * The sources read in this turn.
	 */
	public final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto> getSources() {
		// Returns the live backing list, not a copy, so adding through it changes this turn
		// directly and skips any subclass override of addSource.
		return _sources;
	}

	/**
	 * @see #getSources()
	 */
	public PersistedTurn setSources(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto> value) {
		internalSetSources(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getSources()}.
	 */
	protected final void internalSetSources(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto> value) {
		// The null check runs before clear(), so a rejected call leaves the existing sources
		// untouched.
		if (value == null) {
			throw new IllegalArgumentException("Property 'sources' cannot be null.");
		}
		// Clearing then copying means later changes to the caller's list do not show up here.
		// Duplicate elements are kept, so passing [a, a] stores two entries.
		_sources.clear();
		_sources.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getSources()} list.
	 */
	public PersistedTurn addSource(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto value) {
		internalAddSource(value);
		return this;
	}

	/**
	 * Implementation of {@link #addSource(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto)}.
	 */
	protected final void internalAddSource(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto value) {
		// A null element is accepted here, but writeFields would then throw a NullPointerException
		// when it calls writeTo on that entry.
		_sources.add(value);
	}

	/**
	 * Removes a value from the {@link #getSources()} list.
	 */
	public final void removeSource(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto value) {
		// List.remove(Object) drops only the first element equal to the value and does nothing if
		// none matches, so a source added twice needs two calls to remove it fully.
		_sources.remove(value);
	}

	/**
	 * The persisted parts of the user message.
	 */
	public final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> getUserParts() {
		// Like getSources(), this is the live list that writeFields iterates, and its order is the
		// order written to JSON.
		return _userParts;
	}

	/**
	 * @see #getUserParts()
	 */
	public PersistedTurn setUserParts(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> value) {
		internalSetUserParts(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getUserParts()}.
	 */
	protected final void internalSetUserParts(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> value) {
		// Same contract as internalSetSources: null is rejected before the list is touched, and
		// otherwise the elements are copied in.
		if (value == null) {
			throw new IllegalArgumentException("Property 'userParts' cannot be null.");
		}
		_userParts.clear();
		_userParts.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getUserParts()} list.
	 */
	public PersistedTurn addUserPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		internalAddUserPart(value);
		return this;
	}

	/**
	 * Implementation of {@link #addUserPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart)}.
	 */
	protected final void internalAddUserPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		_userParts.add(value);
	}

	/**
	 * Removes a value from the {@link #getUserParts()} list.
	 */
	public final void removeUserPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		_userParts.remove(value);
	}

	/**
	 * The persisted parts of the assistant message.
	 */
	public final java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> getAssistantParts() {
		// Live list as well; an empty list is still written, as an empty JSON array.
		return _assistantParts;
	}

	/**
	 * @see #getAssistantParts()
	 */
	public PersistedTurn setAssistantParts(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> value) {
		internalSetAssistantParts(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getAssistantParts()}.
	 */
	protected final void internalSetAssistantParts(java.util.List<? extends com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> value) {
		if (value == null) {
			throw new IllegalArgumentException("Property 'assistantParts' cannot be null.");
		}
		_assistantParts.clear();
		_assistantParts.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getAssistantParts()} list.
	 */
	public PersistedTurn addAssistantPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		internalAddAssistantPart(value);
		return this;
	}

	/**
	 * Implementation of {@link #addAssistantPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart)}.
	 */
	protected final void internalAddAssistantPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		_assistantParts.add(value);
	}

	/**
	 * Removes a value from the {@link #getAssistantParts()} list.
	 */
	public final void removeAssistantPart(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart value) {
		// Removes only the first equal part, as with removeSource.
		_assistantParts.remove(value);
	}

	/**
	 * The display HTML of this turn.
	 */
	public final String getContentHtml() {
		return _contentHtml;
	}

	/**
	 * @see #getContentHtml()
	 */
	public PersistedTurn setContentHtml(String value) {
		internalSetContentHtml(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getContentHtml()}.
	 */
	protected final void internalSetContentHtml(String value) {
		_contentHtml = value;
	}

	@Override
	public String jsonType() {
		// This literal is what the JSON layer reports as the type name for this class.
		return PERSISTED_TURN__TYPE;
	}

	@Override
	public java.util.List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public java.util.Set<String> transientProperties() {
		// The set is empty, so none of the properties in PROPERTIES is marked transient.
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		// Each case returns the same value as the named getter, with int and long values boxed to
		// Integer and Long; the lists are returned live.
		switch (field) {
			case ID__PROP: return getId();
			case TURN_NUMBER__PROP: return getTurnNumber();
			case TIMESTAMP__PROP: return getTimestamp();
			case MODEL__PROP: return getModel();
			case PROVIDER__PROP: return getProvider();
			case USAGE__PROP: return getUsage();
			case LAST_ITERATION_USAGE__PROP: return getLastIterationUsage();
			case CONTEXT_COMPOSITION__PROP: return getContextComposition();
			case TURN_CONTEXT__PROP: return getTurnContext();
			case SOURCES__PROP: return getSources();
			case USER_PARTS__PROP: return getUserParts();
			case ASSISTANT_PARTS__PROP: return getAssistantParts();
			case CONTENT_HTML__PROP: return getContentHtml();
		}
		// Any name not matched above, including one with different case such as "ID", yields null
		// rather than an exception.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Property names not matched below are ignored silently, and each value is cast to the
		// property's type, so a value of the wrong type throws ClassCastException.
		switch (field) {
			case ID__PROP: internalSetId((String) value); break;
			// Casting an Object to int unboxes an Integer, so passing a Long or a String for
			// "turnNumber" throws ClassCastException.
			case TURN_NUMBER__PROP: internalSetTurnNumber((int) value); break;
			case TIMESTAMP__PROP: internalSetTimestamp((long) value); break;
			case MODEL__PROP: internalSetModel((String) value); break;
			case PROVIDER__PROP: internalSetProvider((String) value); break;
			case USAGE__PROP: internalSetUsage((com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto) value); break;
			case LAST_ITERATION_USAGE__PROP: internalSetLastIterationUsage((com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto) value); break;
			case CONTEXT_COMPOSITION__PROP: internalSetContextComposition((com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto) value); break;
			case TURN_CONTEXT__PROP: internalSetTurnContext((String) value); break;
			// Conversions.asList turns the given value into a typed list, which internalSetSources
			// then copies into the backing list.
			case SOURCES__PROP: internalSetSources(Conversions.asList(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto.class, value)); break;
			case USER_PARTS__PROP: internalSetUserParts(Conversions.asList(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart.class, value)); break;
			case ASSISTANT_PARTS__PROP: internalSetAssistantParts(
				Conversions.asList(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart.class, value)); break;
			case CONTENT_HTML__PROP: internalSetContentHtml((String) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static PersistedTurn readPersistedTurn(JsonReader in) throws IOException {
		// Properties missing from the JSON keep their defaults from the field initializers, so an
		// input without "usage" leaves hasUsage() false.
		PersistedTurn result = new PersistedTurn();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		// writeTo delegates to the inherited writeContent, and the properties themselves come from
		// the writeFields override below.
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields are written first, then this class's properties in the same order
		// as PROPERTIES.
		super.writeFields(out);
		out.name(ID__PROP);
		out.value(getId());
		out.name(TURN_NUMBER__PROP);
		out.value(getTurnNumber());
		out.name(TIMESTAMP__PROP);
		out.value(getTimestamp());
		out.name(MODEL__PROP);
		out.value(getModel());
		out.name(PROVIDER__PROP);
		out.value(getProvider());
		// Omitting the property rather than writing null matches readField, which only assigns
		// usage when the key is present, so a null usage stays null across a write-then-read round
		// trip.
		if (hasUsage()) {
			out.name(USAGE__PROP);
			getUsage().writeTo(out);
		}
		if (hasLastIterationUsage()) {
			out.name(LAST_ITERATION_USAGE__PROP);
			getLastIterationUsage().writeTo(out);
		}
		if (hasContextComposition()) {
			out.name(CONTEXT_COMPOSITION__PROP);
			getContextComposition().writeTo(out);
		}
		// The turn context is always written, even when it is the empty default.
		out.name(TURN_CONTEXT__PROP);
		out.value(getTurnContext());
		out.name(SOURCES__PROP);
		// Each list is always written as an array, even when empty, and each element writes itself
		// through its own writeTo.
		out.beginArray();
		for (com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto x : getSources()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(USER_PARTS__PROP);
		out.beginArray();
		for (com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart x : getUserParts()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(ASSISTANT_PARTS__PROP);
		out.beginArray();
		for (com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart x : getAssistantParts()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name(CONTENT_HTML__PROP);
		out.value(getContentHtml());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			// Reading goes through the public setters, so a subclass override of setId also sees
			// values loaded from JSON.
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case TURN_NUMBER__PROP: {
				// The value is read as a JSON number into an int, unlike the timestamp, which is
				// read as a long.
				setTurnNumber(in.nextInt());
				break;
			}
			case TIMESTAMP__PROP: {
				setTimestamp(in.nextLong());
				break;
			}
			case MODEL__PROP: {
				setModel(JsonUtil.nextStringOptional(in));
				break;
			}
			case PROVIDER__PROP: {
				setProvider(JsonUtil.nextStringOptional(in));
				break;
			}
			case USAGE__PROP: {
				// The nested object is parsed by TokenUsageDto's own read method and replaces any
				// usage already set.
				setUsage(com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto.readTokenUsageDto(in));
				break;
			}
			case LAST_ITERATION_USAGE__PROP: {
				setLastIterationUsage(com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto.readTokenUsageDto(in));
				break;
			}
			case CONTEXT_COMPOSITION__PROP: {
				setContextComposition(com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto.readContextCompositionDto(in));
				break;
			}
			case TURN_CONTEXT__PROP: {
				setTurnContext(JsonUtil.nextStringOptional(in));
				break;
			}
			case SOURCES__PROP: {
				// The array is collected into a fresh list and handed to setSources, which
				// replaces the whole contents. If "sources" appears twice in the input, the second
				// array wins and nothing from the first remains.
				java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto> newValue =
					new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto.readReadSourceDto(in));
				}
				in.endArray();
				setSources(newValue);
				break;
			}
			case USER_PARTS__PROP: {
				java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> newValue =
					new java.util.ArrayList<>();
				in.beginArray();
				// hasNext() stops at the closing bracket, so an empty array yields an empty list
				// and the user parts are cleared.
				while (in.hasNext()) {
					newValue.add(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart.readPersistedPart(in));
				}
				in.endArray();
				setUserParts(newValue);
				break;
			}
			case ASSISTANT_PARTS__PROP: {
				java.util.List<com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart> newValue =
					new java.util.ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart.readPersistedPart(in));
				}
				in.endArray();
				// As with sources, the assistant parts read here replace the earlier contents
				// rather than being appended.
				setAssistantParts(newValue);
				break;
			}
			case CONTENT_HTML__PROP: {
				setContentHtml(JsonUtil.nextStringOptional(in));
				break;
			}
			default:
				// Any property name not handled here is passed to the superclass, which decides
				// what to do with it.
				super.readField(in, field);
		}
	}

	/**
	 * List of property names.
	 */
	static final java.util.List<String> PROPERTIES = java.util.Collections.unmodifiableList(
		java.util.Arrays.asList(ID__PROP, TURN_NUMBER__PROP, TIMESTAMP__PROP, MODEL__PROP, PROVIDER__PROP, USAGE__PROP,
			LAST_ITERATION_USAGE__PROP, CONTEXT_COMPOSITION__PROP, TURN_CONTEXT__PROP, SOURCES__PROP, USER_PARTS__PROP,
			ASSISTANT_PARTS__PROP, CONTENT_HTML__PROP));

	/**
	 * Set of names of transient properties.
	 */
	static final java.util.Set<String> TRANSIENT_PROPERTIES = java.util.Collections.unmodifiableSet(
		new java.util.HashSet<>(java.util.Arrays.asList()));

}
