package com.cyrarix.tl.ai.core.tools.model.messages;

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
 * Search results for annotations.
 */
public class AnnotationSearchResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal of {@link AnnotationSearchResponse}. */
	public static final String ANNOTATION_SEARCH_RESPONSE__TYPE = "AnnotationSearchResponse";

	/** Property name of {@link #getTargetRef()}. */
	public static final String TARGET_REF__PROP = "targetRef";

	/** Property name of {@link #getTargetKind()}. */
	public static final String TARGET_KIND__PROP = "targetKind";

	/** Property name of {@link #getTotalMatches()}. */
	public static final String TOTAL_MATCHES__PROP = "totalMatches";

	/** Property name of {@link #getResults()}. */
	public static final String RESULTS__PROP = "results";

	/**
	 * Creates a {@link AnnotationSearchResponse} instance.
	 */
	public static AnnotationSearchResponse create() {
		return new AnnotationSearchResponse();
	}

	/**
	 * Defaults to the empty string, so a fresh instance writes "" rather than null, but setters
	 * and readField may still store null.
	 */
	private String _targetRef = "";

	private String _targetKind = "";

	/**
	 * Zero until set; nothing here ties this count to the size of the results list, so it may
	 * exceed it when results are cut short.
	 */
	private int _totalMatches = 0;

	/**
	 * Final and never replaced: setters copy into this list, so a list handed to getResults stays
	 * live across later setResults calls.
	 */
	private final List<AnnotationSearchResult> _results = new ArrayList<>();

	/**
	 * Constructor for {@link AnnotationSearchResponse}.
	 */
	protected AnnotationSearchResponse() {
		super();
	}

	/**
	 * Reference to the target type or attribute.
	 */
	public final String getTargetRef() {
		return _targetRef;
	}

	/**
	 * Reference to the target type or attribute.
	 */
	public AnnotationSearchResponse setTargetRef(String value) {
		internalSetTargetRef(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTargetRef(String)}.
	 */
	protected final void internalSetTargetRef(String value) {
		this._targetRef = value;
	}

	/**
	 * The kind of the target.
	 */
	public final String getTargetKind() {
		return _targetKind;
	}

	/**
	 * The kind of the target.
	 */
	public AnnotationSearchResponse setTargetKind(String value) {
		internalSetTargetKind(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTargetKind(String)}.
	 */
	protected final void internalSetTargetKind(String value) {
		this._targetKind = value;
	}

	/**
	 * Total number of matches.
	 */
	public final int getTotalMatches() {
		return _totalMatches;
	}

	/**
	 * Total number of matches.
	 */
	public AnnotationSearchResponse setTotalMatches(int value) {
		internalSetTotalMatches(value);
		return this;
	}

	/**
	 * Implementation of {@link #setTotalMatches(int)}.
	 */
	protected final void internalSetTotalMatches(int value) {
		this._totalMatches = value;
	}

	/**
	 * List of matching annotations.
	 */
	public final List<AnnotationSearchResult> getResults() {
		return _results;
	}

	/**
	 * @see #getResults()
	 */
	public AnnotationSearchResponse setResults(List<? extends AnnotationSearchResult> value) {
		internalSetResults(value);
		return this;
	}

	/**
	 * Implementation of {@link #setResults(List)}.
	 */
	protected final void internalSetResults(List<? extends AnnotationSearchResult> value) {
		// Rejects null so the results list never becomes null; an empty list is the way to clear
		// it.
		if (value == null) {
			throw new IllegalArgumentException("Property 'results' cannot be null.");
		}
		// Clears before copying, so passing getResults() itself would empty the list before addAll
		// reads it.
		this._results.clear();
		this._results.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getResults()} list.
	 */
	public AnnotationSearchResponse addResult(AnnotationSearchResult value) {
		internalAddResult(value);
		return this;
	}

	/**
	 * Implementation of {@link #addResult(AnnotationSearchResult)}.
	 */
	protected final void internalAddResult(AnnotationSearchResult value) {
		// No null check here, unlike setResults; a null element would fail later in writeFields
		// when writeTo is called on it.
		this._results.add(value);
	}

	/**
	 * Removes a value from the {@link #getResults()} list.
	 */
	public final void removeResult(AnnotationSearchResult value) {
		// Removes only the first element equal to the value; a value not in the list leaves it
		// unchanged.
		this._results.remove(value);
	}

	@Override
	public String jsonType() {
		return ANNOTATION_SEARCH_RESPONSE__TYPE;
	}

	/**
	 * All properties of this instance.
	 */
	public List<String> properties() {
		return PROPERTIES;
	}

	/**
	 * Transient properties, that are not persisted of this instance.
	 */
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		TARGET_REF__PROP,
		TARGET_KIND__PROP,
		TOTAL_MATCHES__PROP,
		RESULTS__PROP));

	/**
	 * Empty: every property is written and read; none is skipped as transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		new String[0])));

	@Override
	public Object get(String field) {
		switch (field) {
			case TARGET_REF__PROP: return getTargetRef();
			case TARGET_KIND__PROP: return getTargetKind();
			case TOTAL_MATCHES__PROP: return getTotalMatches();
			case RESULTS__PROP: return getResults();
			// Unknown names yield null, the same as a property whose value is null.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TARGET_REF__PROP: internalSetTargetRef((String) value); break;
			case TARGET_KIND__PROP: internalSetTargetKind((String) value); break;
			// Unboxing cast: a null or non-Integer value throws instead of storing zero.
			case TOTAL_MATCHES__PROP: internalSetTotalMatches((Integer) value); break;
			// Converts the generic value to a typed list before the null check in
			// internalSetResults applies.
			case RESULTS__PROP: internalSetResults(Conversions.asList(AnnotationSearchResult.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationSearchResponse readAnnotationSearchResponse(JsonReader in) throws IOException {
		AnnotationSearchResponse result = new AnnotationSearchResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass fields come first, before this type's own properties.
		super.writeFields(out);
		out.name(TARGET_REF__PROP);
		out.value(getTargetRef());
		out.name(TARGET_KIND__PROP);
		out.value(getTargetKind());
		out.name(TOTAL_MATCHES__PROP);
		out.value(getTotalMatches());
		out.name(RESULTS__PROP);
		out.beginArray();
		// Elements are written in list order, and each one writes its own type information through
		// writeTo.
		for (AnnotationSearchResult x : getResults()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TARGET_REF__PROP: {
				// The optional read accepts a JSON null, so after reading, targetRef may be null
				// instead of "".
				setTargetRef(JsonUtil.nextStringOptional(in));
				break;
			}
			case TARGET_KIND__PROP: {
				setTargetKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case TOTAL_MATCHES__PROP: {
				setTotalMatches(in.nextInt());
				break;
			}
			case RESULTS__PROP: {
				// Reads the whole array into a fresh list first, so a read failure partway leaves
				// the previous results untouched.
				List<AnnotationSearchResult> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(AnnotationSearchResult.readAnnotationSearchResult(in));
				}
				in.endArray();
				setResults(newValue);
				break;
			}
			// Names not known here go to the superclass, which decides how unknown fields are
			// handled.
			default: super.readField(in, field);
		}
	}

}
