/*
 * Describes one search hit: kind, name, qualified name, integer score, matched field, a
 * string-to-string context map, label and description. It converts the hit to and from JSON.
 * SearchResponse builds each element of its results array with readSearchResult and writes each
 * one through writeTo. The reflective get and set expose the same eight properties by name. The
 * context map keeps insertion order. Only putContext refuses a key that is already present;
 * setContext and JSON reading replace the whole map.
 */
package com.cyrarix.tl.ai.core.tools.model.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResult extends AbstractDataObject implements ReflectiveDataObject {
	public static final String SEARCH_RESULT__TYPE = "SearchResult";
	public static final String KIND__PROP = "kind";
	public static final String NAME__PROP = "name";
	public static final String QUALIFIED_NAME__PROP = "qualifiedName";
	public static final String SCORE__PROP = "score";
	public static final String MATCHED_FIELD__PROP = "matchedField";
	public static final String CONTEXT__PROP = "context";
	public static final String LABEL__PROP = "label";
	public static final String DESCRIPTION__PROP = "description";
	public static SearchResult create() {
		return new SearchResult();
	}
	/**
	 * Every string starts empty and the score starts at zero, so a bare create() serializes with
	 * no null values.
	 */
	private String _kind = "";
	private String _name = "";
	private String _qualifiedName = "";
	private int _score = 0;
	private String _matchedField = "";
	/**
	 * A LinkedHashMap, so writeFields emits entries in insertion order and a read-then-write round
	 * trip keeps the JSON key order.
	 */
	private final Map<String, String> _context = new LinkedHashMap<>();
	private String _label = "";
	private String _description = "";
	protected SearchResult() {
	}
	public final String getKind() {
		return _kind;
	}
	public SearchResult setKind(String value) {
		internalSetKind(value);
		return this;
	}
	protected final void internalSetKind(String value) {
		_kind = value;
	}
	public final String getName() {
		return _name;
	}
	public SearchResult setName(String value) {
		internalSetName(value);
		return this;
	}
	protected final void internalSetName(String value) {
		_name = value;
	}
	public final String getQualifiedName() {
		return _qualifiedName;
	}
	public SearchResult setQualifiedName(String value) {
		internalSetQualifiedName(value);
		return this;
	}
	protected final void internalSetQualifiedName(String value) {
		_qualifiedName = value;
	}
	public final int getScore() {
		return _score;
	}
	public SearchResult setScore(int value) {
		internalSetScore(value);
		return this;
	}
	protected final void internalSetScore(int value) {
		_score = value;
	}
	public final String getMatchedField() {
		return _matchedField;
	}
	public SearchResult setMatchedField(String value) {
		internalSetMatchedField(value);
		return this;
	}
	protected final void internalSetMatchedField(String value) {
		_matchedField = value;
	}
	/**
	 * Returns the live map, not a copy; changes made through it show up in the next writeFields.
	 */
	public final Map<String, String> getContext() {
		return _context;
	}
	public SearchResult setContext(Map<String, String> value) {
		internalSetContext(value);
		return this;
	}
	/**
	 * Null is rejected. Otherwise the old entries are cleared before putAll copies the new ones,
	 * so earlier keys never survive and the argument map itself is not retained.
	 */
	protected final void internalSetContext(Map<String, String> value) {
		if (value == null) {
			throw new IllegalArgumentException("Property 'context' cannot be null.");
		}
		_context.clear();
		_context.putAll(value);
	}
	public SearchResult putContext(String key, String value) {
		internalPutContext(key, value);
		return this;
	}
	/**
	 * Adding an existing key throws: putContext("k","a") then putContext("k","b") fails and leaves
	 * "a". Replacing needs removeContext or setContext first. containsKey is true even when the
	 * stored value is null.
	 */
	protected final void internalPutContext(String key, String value) {
		if (_context.containsKey(key)) {
			throw new IllegalArgumentException("Property 'context' already contains a value for key '" + key + "'.");
		}
		_context.put(key, value);
	}
	/**
	 * Removing a key that is absent leaves the map unchanged.
	 */
	public final void removeContext(String key) {
		_context.remove(key);
	}
	public final String getLabel() {
		return _label;
	}
	public SearchResult setLabel(String value) {
		internalSetLabel(value);
		return this;
	}
	protected final void internalSetLabel(String value) {
		_label = value;
	}
	public final String getDescription() {
		return _description;
	}
	public SearchResult setDescription(String value) {
		internalSetDescription(value);
		return this;
	}
	protected final void internalSetDescription(String value) {
		_description = value;
	}
	@Override
	public String jsonType() {
		return SEARCH_RESULT__TYPE;
	}
	/**
	 * Same order as writeFields emits the properties.
	 */
	static final List<String> PROPERTIES = 
		Collections.unmodifiableList(Arrays.asList(KIND__PROP, NAME__PROP, QUALIFIED_NAME__PROP, SCORE__PROP, MATCHED_FIELD__PROP, CONTEXT__PROP, LABEL__PROP, DESCRIPTION__PROP));
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	static final Set<String> TRANSIENT_PROPERTIES = 
		Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	@Override
	public Object get(String field) {
		// Unknown names return null rather than throwing.
		switch (field) {
			case KIND__PROP: return getKind();
			case NAME__PROP: return getName();
			case QUALIFIED_NAME__PROP: return getQualifiedName();
			case SCORE__PROP: return getScore();
			case MATCHED_FIELD__PROP: return getMatchedField();
			case CONTEXT__PROP: return getContext();
			case LABEL__PROP: return getLabel();
			case DESCRIPTION__PROP: return getDescription();
		}
		return null;
	}
	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored silently. The String casts accept null but throw a
		// ClassCastException on any other type.
		switch (field) {
		case KIND__PROP: {
			internalSetKind((String) value);
			break;
		}
		case NAME__PROP: {
			internalSetName((String) value);
			break;
		}
		case QUALIFIED_NAME__PROP: {
			internalSetQualifiedName((String) value);
			break;
		}
		case SCORE__PROP: {
			// Unboxing throws a NullPointerException on a null value, and the cast throws a
			// ClassCastException on a non-Integer.
			internalSetScore((Integer) value);
			break;
		}
		case MATCHED_FIELD__PROP: {
			internalSetMatchedField((String) value);
			break;
		}
		case CONTEXT__PROP: {
			// The cast is to a raw Map, so the types of its keys and values are not checked at
			// this point.
			internalSetContext((Map) value);
			break;
		}
		case LABEL__PROP: {
			internalSetLabel((String) value);
			break;
		}
		case DESCRIPTION__PROP: {
			internalSetDescription((String) value);
			break;
		}
		}
	}
	public static SearchResult readSearchResult(JsonReader in) throws IOException {
		SearchResult result = new SearchResult();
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
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(QUALIFIED_NAME__PROP);
		out.value(getQualifiedName());
		out.name(SCORE__PROP);
		out.value(getScore());
		out.name(MATCHED_FIELD__PROP);
		out.value(getMatchedField());
		out.name(CONTEXT__PROP);
		// The context is written as a nested JSON object with one member per entry, for example
		// {"a":"1","b":"2"}.
		out.beginObject();
		for (Map.Entry<String, String> entry : getContext().entrySet()) {
			out.name(entry.getKey());
			out.value(entry.getValue());
		}
		out.endObject();
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case KIND__PROP: {
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case QUALIFIED_NAME__PROP: {
				setQualifiedName(JsonUtil.nextStringOptional(in));
				break;
			}
			case SCORE__PROP: {
				setScore(in.nextInt());
				break;
			}
			case MATCHED_FIELD__PROP: {
				setMatchedField(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONTEXT__PROP: {
				// A fresh map is filled with put, which overwrites, so duplicate JSON keys do not
				// throw as putContext would: {"a":"1","a":"2"} ends as a mapped to "2". setContext
				// then swaps the finished map in at once.
				Map<String, String> newValue = new LinkedHashMap<>();
				in.beginObject();
				while (in.hasNext()) {
					newValue.put(in.nextName(), JsonUtil.nextStringOptional(in));
				}
				in.endObject();
				setContext(newValue);
				break;
			}
			case LABEL__PROP: {
				setLabel(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			// Names this type does not know are handed to the superclass.
			default: super.readField(in, field);
		}
	}
}
