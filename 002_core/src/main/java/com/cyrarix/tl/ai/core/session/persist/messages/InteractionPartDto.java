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
 * A user interaction (question to the user) during agent execution.
 * 
 * <p>
 * Stores the question details and user response.
 * </p>
 */
public class InteractionPartDto extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the interaction part DTO type. */
	public static final String INTERACTION_PART_DTO__TYPE = "InteractionPartDto";

	/** Identifier for the {@link #getInteractionType()} property. */
	public static final String INTERACTION_TYPE__PROP = "interactionType";

	/** Identifier for the {@link #getQuestion()} property. */
	public static final String QUESTION__PROP = "question";

	/** Identifier for the {@link #getHeader()} property. */
	public static final String HEADER__PROP = "header";

	/** Identifier for the {@link #getOptions()} property. */
	public static final String OPTIONS__PROP = "options";

	/** Identifier for the {@link #isMultiSelect()} property. */
	public static final String MULTI_SELECT__PROP = "multiSelect";

	/** Identifier for the {@link #getUserResponse()} property. */
	public static final String USER_RESPONSE__PROP = "userResponse";

	/** Identifier for the {@link #getResolvedAt()} property. */
	public static final String RESOLVED_AT__PROP = "resolvedAt";

	private String _interactionType = "";

	private String _question = "";

	private String _header = "";

	/**
	 * Final and never replaced: setters clear and refill it, so a reference from getOptions()
	 * keeps reflecting later changes.
	 */
	private final java.util.List<String> _options = new ArrayList<>();

	private boolean _multiSelect = false;

	private String _userResponse = "";

	/**
	 * Defaults to 0 until set; there is no separate flag that marks an unresolved interaction.
	 */
	private long _resolvedAt = 0L;

	static final List<String> PROPERTIES;

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		List<String> local = Arrays.asList(new String[] { INTERACTION_TYPE__PROP, QUESTION__PROP, HEADER__PROP,
			OPTIONS__PROP, MULTI_SELECT__PROP, USER_RESPONSE__PROP, RESOLVED_AT__PROP });
		PROPERTIES = Collections.unmodifiableList(local);
		HashSet<String> tmp = new HashSet<>();
		// No property of this type is transient, so the set is always empty.
		tmp.addAll(Arrays.asList(new String[0]));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * Creates a {@link InteractionPartDto} instance.
	 */
	protected InteractionPartDto() {
		// Implementation note: Do not remove this empty constructor, as it is used by reflective 
		// instantiation as a super-constructor.
	}

	/**
	 * The interaction type.
	 */
	public final String getInteractionType() {
		return _interactionType;
	}

	/**
	 * @see #getInteractionType()
	 */
	public InteractionPartDto setInteractionType(String value) {
		internalSetInteractionType(value);
		return this;
	}

	protected final void internalSetInteractionType(String value) {
		_interactionType = value;
	}

	/**
	 * The question text.
	 */
	public final String getQuestion() {
		return _question;
	}

	/**
	 * @see #getQuestion()
	 */
	public InteractionPartDto setQuestion(String value) {
		internalSetQuestion(value);
		return this;
	}

	protected final void internalSetQuestion(String value) {
		_question = value;
	}

	/**
	 * The question header/category.
	 */
	public final String getHeader() {
		return _header;
	}

	/**
	 * @see #getHeader()
	 */
	public InteractionPartDto setHeader(String value) {
		internalSetHeader(value);
		return this;
	}

	protected final void internalSetHeader(String value) {
		_header = value;
	}

	/**
	 * Available answer options.
	 */
	public final List<String> getOptions() {
		// Returns the live backing list, not a copy.
		return _options;
	}

	/**
	 * @see #getOptions()
	 */
	public InteractionPartDto setOptions(List<? extends String> value) {
		internalSetOptions(value);
		return this;
	}

	/**
	 * Unlike setChildParts in DelegationPartDto, there is no explicit null check; a null argument
	 * fails in addAll with a NullPointerException.
	 */
	protected final void internalSetOptions(List<? extends String> value) {
		// Clearing before addAll means passing getOptions() itself leaves the list empty.
		_options.clear();
		_options.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getOptions()} list.
	 */
	public InteractionPartDto addOption(String value) {
		internalAddOption(value);
		return this;
	}

	protected final void internalAddOption(String value) {
		_options.add(value);
	}

	/**
	 * Removes a value from the {@link #getOptions()} list.
	 */
	public final void removeOption(String value) {
		// Removes only the first equal occurrence; duplicate options are allowed, since add never
		// checks.
		_options.remove(value);
	}

	/**
	 * Whether multiple options can be selected.
	 */
	public final boolean isMultiSelect() {
		return _multiSelect;
	}

	/**
	 * @see #isMultiSelect()
	 */
	public InteractionPartDto setMultiSelect(boolean value) {
		internalSetMultiSelect(value);
		return this;
	}

	protected final void internalSetMultiSelect(boolean value) {
		_multiSelect = value;
	}

	/**
	 * The user's response text.
	 */
	public final String getUserResponse() {
		return _userResponse;
	}

	/**
	 * @see #getUserResponse()
	 */
	public InteractionPartDto setUserResponse(String value) {
		internalSetUserResponse(value);
		return this;
	}

	protected final void internalSetUserResponse(String value) {
		_userResponse = value;
	}

	/**
	 * Resolution timestamp (ms).
	 */
	public final long getResolvedAt() {
		return _resolvedAt;
	}

	/**
	 * @see #getResolvedAt()
	 */
	public InteractionPartDto setResolvedAt(long value) {
		internalSetResolvedAt(value);
		return this;
	}

	protected final void internalSetResolvedAt(long value) {
		_resolvedAt = value;
	}

	@Override
	public String jsonType() {
		return INTERACTION_PART_DTO__TYPE;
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
			case INTERACTION_TYPE__PROP: return getInteractionType();
			case QUESTION__PROP: return getQuestion();
			case HEADER__PROP: return getHeader();
			case OPTIONS__PROP: return getOptions();
			// The boolean is autoboxed, so callers get a Boolean object.
			case MULTI_SELECT__PROP: return isMultiSelect();
			case USER_RESPONSE__PROP: return getUserResponse();
			case RESOLVED_AT__PROP: return getResolvedAt();
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case INTERACTION_TYPE__PROP: internalSetInteractionType((String) value); break;
			case QUESTION__PROP: internalSetQuestion((String) value); break;
			case HEADER__PROP: internalSetHeader((String) value); break;
			// Conversions.asList adapts the raw value to a String list before it replaces the
			// current options.
			case OPTIONS__PROP: internalSetOptions(Conversions.asList(String.class, value)); break;
			// Requires a boxed Boolean; null fails on unboxing.
			case MULTI_SELECT__PROP: internalSetMultiSelect((Boolean) value); break;
			case USER_RESPONSE__PROP: internalSetUserResponse((String) value); break;
			// Requires a boxed Long; an Integer value fails the cast.
			case RESOLVED_AT__PROP: internalSetResolvedAt((Long) value); break;
		}
	}

	/** @see #readInteractionPartDto(JsonReader) */
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(INTERACTION_TYPE__PROP);
		out.value(getInteractionType());
		out.name(QUESTION__PROP);
		out.value(getQuestion());
		out.name(HEADER__PROP);
		out.value(getHeader());
		out.name(OPTIONS__PROP);
		out.beginArray();
		for (String x : getOptions()) {
			// A null option is written as a JSON null, and the reader's nextStringOptional accepts
			// it back.
			out.value(x);
		}
		out.endArray();
		out.name(MULTI_SELECT__PROP);
		out.value(isMultiSelect());
		out.name(USER_RESPONSE__PROP);
		out.value(getUserResponse());
		out.name(RESOLVED_AT__PROP);
		out.value(getResolvedAt());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case INTERACTION_TYPE__PROP: {
				setInteractionType(JsonUtil.nextStringOptional(in));
				break;
			}
			case QUESTION__PROP: {
				setQuestion(JsonUtil.nextStringOptional(in));
				break;
			}
			case HEADER__PROP: {
				setHeader(JsonUtil.nextStringOptional(in));
				break;
			}
			case OPTIONS__PROP: {
				// Options are collected into a new list and applied in one setOptions call,
				// replacing the current options.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setOptions(newValue);
				break;
			}
			case MULTI_SELECT__PROP: {
				// nextBoolean rejects a JSON null; the property must be a literal true or false.
				setMultiSelect(in.nextBoolean());
				break;
			}
			case USER_RESPONSE__PROP: {
				setUserResponse(JsonUtil.nextStringOptional(in));
				break;
			}
			case RESOLVED_AT__PROP: {
				// nextLong requires a number; a JSON null fails.
				setResolvedAt(in.nextLong());
				break;
			}
			default:
				super.readField(in, field);
		}
	}


	/** Creates a {@link InteractionPartDto} instance from JSON data in the given reader. */
	public static InteractionPartDto readInteractionPartDto(JsonReader in) throws IOException {
		// Properties absent from the JSON keep their defaults: "" strings, empty options, false,
		// and 0.
		InteractionPartDto result = new InteractionPartDto();
		result.readContent(in);
		return result;
	}

	/**
	 * Creates a {@link InteractionPartDto} instance.
	 */
	public static InteractionPartDto create() {
		return new InteractionPartDto();
	}

}
