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
 * Response containing a list of annotations for a given target.
 */
public class AnnotationListResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link AnnotationListResponse} type in JSON format. */
	public static final String ANNOTATION_LIST_RESPONSE__TYPE = "AnnotationListResponse";
	/** Identifier for the property {@link #getTarget()} in JSON format. */
	public static final String TARGET__PROP = "target";
	/** Identifier for the property {@link #getKind()} in JSON format. */
	public static final String KIND__PROP = "kind";
	/** Identifier for the property {@link #getModule()} in JSON format. */
	public static final String MODULE__PROP = "module";
	/** Identifier for the property {@link #getType()} in JSON format. */
	public static final String TYPE__PROP = "type";
	/** Identifier for the property {@link #getPart()} in JSON format. */
	public static final String PART__PROP = "part";
	/** Identifier for the property {@link #getClassifier()} in JSON format. */
	public static final String CLASSIFIER__PROP = "classifier";
	/** Identifier for the property {@link #isIncludeInherited()} in JSON format. */
	public static final String INCLUDE_INHERITED__PROP = "includeInherited";
	/** Identifier for the property {@link #getAnnotations()} in JSON format. */
	public static final String ANNOTATIONS__PROP = "annotations";

	/**
	 * Creates a new {@link AnnotationListResponse} instance.
	 */
	public static AnnotationListResponse create() {
		return new AnnotationListResponse();
	}

	private String _target = "";

	private String _kind = "";

	private String _module = "";

	private String _type = "";

	private String _part = "";

	private String _classifier = "";

	private boolean _includeInherited = false;

	/**
	 * The list object is final and never replaced; setters clear and refill it, so references
	 * obtained from getAnnotations() stay live.
	 */
	private final List<AnnotationInfo> _annotations = new ArrayList<>();

	/**
	 * Property order here matches the write order in writeFields, with the annotations list last.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(TARGET__PROP, KIND__PROP, MODULE__PROP, TYPE__PROP, PART__PROP, CLASSIFIER__PROP, INCLUDE_INHERITED__PROP, ANNOTATIONS__PROP));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// The transient set is empty, so all eight properties are serialized.
		tmp.addAll(Arrays.<String>asList());

		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/**
	 * @see #create()
	 */
	protected AnnotationListResponse() {
		super();
	}

	/**
	 * The target identifier.
	 */
	public final String getTarget() {
		return _target;
	}

	/**
	 * @see #getTarget()
	 */
	public AnnotationListResponse setTarget(String value) {
		internalSetTarget(value);
		return this;
	}

	/**
	 * @see #getTarget()
	 */
	protected final void internalSetTarget(String value) {
		_target = value;
	}

	/**
	 * The target kind.
	 */
	public final String getKind() {
		return _kind;
	}

	/**
	 * @see #getKind()
	 */
	public AnnotationListResponse setKind(String value) {
		internalSetKind(value);
		return this;
	}

	/**
	 * @see #getKind()
	 */
	protected final void internalSetKind(String value) {
		_kind = value;
	}

	/**
	 * Module name.
	 */
	public final String getModule() {
		return _module;
	}

	/**
	 * @see #getModule()
	 */
	public AnnotationListResponse setModule(String value) {
		internalSetModule(value);
		return this;
	}

	/**
	 * @see #getModule()
	 */
	protected final void internalSetModule(String value) {
		_module = value;
	}

	/**
	 * Type name.
	 */
	public final String getType() {
		return _type;
	}

	/**
	 * @see #getType()
	 */
	public AnnotationListResponse setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * @see #getType()
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/**
	 * Part name.
	 */
	public final String getPart() {
		return _part;
	}

	/**
	 * @see #getPart()
	 */
	public AnnotationListResponse setPart(String value) {
		internalSetPart(value);
		return this;
	}

	/**
	 * @see #getPart()
	 */
	protected final void internalSetPart(String value) {
		_part = value;
	}

	/**
	 * Classifier name.
	 */
	public final String getClassifier() {
		return _classifier;
	}

	/**
	 * @see #getClassifier()
	 */
	public AnnotationListResponse setClassifier(String value) {
		internalSetClassifier(value);
		return this;
	}

	/**
	 * @see #getClassifier()
	 */
	protected final void internalSetClassifier(String value) {
		_classifier = value;
	}

	/**
	 * Whether inherited annotations are included in the result.
	 */
	public final boolean isIncludeInherited() {
		return _includeInherited;
	}

	/**
	 * @see #isIncludeInherited()
	 */
	public AnnotationListResponse setIncludeInherited(boolean value) {
		internalSetIncludeInherited(value);
		return this;
	}

	/**
	 * @see #isIncludeInherited()
	 */
	protected final void internalSetIncludeInherited(boolean value) {
		_includeInherited = value;
	}

	/**
	 * List of annotations.
	 */
	public final List<AnnotationInfo> getAnnotations() {
		// Returns the internal mutable list itself; changes made through it alter this response
		// directly.
		return _annotations;
	}

	/**
	 * @see #getAnnotations()
	 */
	public AnnotationListResponse setAnnotations(List<? extends AnnotationInfo> value) {
		internalSetAnnotations(value);
		return this;
	}

	/**
	 * @see #getAnnotations()
	 */
	protected final void internalSetAnnotations(List<? extends AnnotationInfo> value) {
		// Null is rejected before clearing, so a failed call leaves the existing annotations
		// untouched.
		if (value == null) {
			throw new IllegalArgumentException("Property 'annotations' cannot be null.");
		}
		// Clearing first makes this a full replacement; passing the same list returned by
		// getAnnotations() would empty it before the copy.
		_annotations.clear();
		_annotations.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getAnnotations()} list.
	 */
	public AnnotationListResponse addAnnotation(AnnotationInfo value) {
		internalAddAnnotation(value);
		return this;
	}

	/**
	 * Adds a value to the {@link #getAnnotations()} list.
	 */
	protected final void internalAddAnnotation(AnnotationInfo value) {
		// Duplicates and null elements are accepted; a null element would fail later in
		// writeFields when writeTo is called on it.
		_annotations.add(value);
	}

	/**
	 * Removes a value from the {@link #getAnnotations()} list.
	 */
	public final void removeAnnotation(AnnotationInfo value) {
		// Removes only the first element equal to the value; nothing happens if it is absent.
		_annotations.remove(value);
	}

	@Override
	public String jsonType() {
		return ANNOTATION_LIST_RESPONSE__TYPE;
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
			case TARGET__PROP: return getTarget();
			case KIND__PROP: return getKind();
			case MODULE__PROP: return getModule();
			case TYPE__PROP: return getType();
			case PART__PROP: return getPart();
			case CLASSIFIER__PROP: return getClassifier();
			case INCLUDE_INHERITED__PROP: return isIncludeInherited();
			case ANNOTATIONS__PROP: return getAnnotations();
		}
		// Unknown field names yield null rather than an exception.
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TARGET__PROP: internalSetTarget((String) value); break;
			case KIND__PROP: internalSetKind((String) value); break;
			case MODULE__PROP: internalSetModule((String) value); break;
			case TYPE__PROP: internalSetType((String) value); break;
			case PART__PROP: internalSetPart((String) value); break;
			case CLASSIFIER__PROP: internalSetClassifier((String) value); break;
			// A null value unboxes to a NullPointerException for this boolean property.
			case INCLUDE_INHERITED__PROP: internalSetIncludeInherited((Boolean) value); break;
			// Conversions adapts the untyped value to a list of AnnotationInfo before it replaces
			// the contents.
			case ANNOTATIONS__PROP: internalSetAnnotations(Conversions.asList(AnnotationInfo.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static AnnotationListResponse readAnnotationListResponse(JsonReader in) throws IOException {
		AnnotationListResponse result = new AnnotationListResponse();
		// Any property missing from the input keeps its default: "" for strings, false for the
		// flag, an empty list for annotations.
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
		out.name(TARGET__PROP);
		out.value(getTarget());
		out.name(KIND__PROP);
		out.value(getKind());
		out.name(MODULE__PROP);
		out.value(getModule());
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(PART__PROP);
		out.value(getPart());
		out.name(CLASSIFIER__PROP);
		out.value(getClassifier());
		out.name(INCLUDE_INHERITED__PROP);
		out.value(isIncludeInherited());
		out.name(ANNOTATIONS__PROP);
		// The annotations are always written as an array, an empty one when there are none.
		out.beginArray();
		for (AnnotationInfo x : getAnnotations()) {
			// Each element writes itself as a full nested object.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TARGET__PROP: {
				setTarget(JsonUtil.nextStringOptional(in));
				break;
			}
			case KIND__PROP: {
				setKind(JsonUtil.nextStringOptional(in));
				break;
			}
			case MODULE__PROP: {
				setModule(JsonUtil.nextStringOptional(in));
				break;
			}
			case TYPE__PROP: {
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case PART__PROP: {
				setPart(JsonUtil.nextStringOptional(in));
				break;
			}
			case CLASSIFIER__PROP: {
				setClassifier(JsonUtil.nextStringOptional(in));
				break;
			}
			case INCLUDE_INHERITED__PROP: {
				setIncludeInherited(in.nextBoolean());
				break;
			}
			case ANNOTATIONS__PROP: {
				// Elements are collected into a fresh list and assigned only after the whole array
				// is read, so a read failure midway leaves the current list unchanged.
				List<AnnotationInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(AnnotationInfo.readAnnotationInfo(in));
				}
				in.endArray();
				// A JSON array of length 0 clears any annotations already present.
				setAnnotations(newValue);
				break;
			}
			// Unrecognized names go to the superclass reader.
			default: super.readField(in, field);
		}
	}

}
