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
 * Response containing a list of business object instances.
 */
public class InstancesResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** The message name for this message. */
	public static final String INSTANCES_RESPONSE__TYPE = "InstancesResponse";

	/**
	 * JSON key for the instance list; both lists are always written, possibly as empty arrays.
	 */
	public static final String INSTANCES__PROP = "instances";

	public static final String ERRORS__PROP = "errors";

	/** Creates a {@link InstancesResponse} instance. */
	public static InstancesResponse create() {
		return new InstancesResponse();
	}

	/**
	 * Final list; setters copy into it, so a list passed to setInstances is not retained.
	 */
	private final List<InstanceResponse> _instances = new ArrayList<>();

	private final List<String> _errors = new ArrayList<>();

	/** @see #properties() */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		INSTANCES__PROP, ERRORS__PROP));

	/** @see #transientProperties() */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link InstancesResponse}. */
	protected InstancesResponse() {
		super();
	}

	/**
	 * Getter for property {@value #INSTANCES__PROP}.
	 */
	public final List<InstanceResponse> getInstances() {
		return _instances;
	}

	/**
	 * @see #getInstances()
	 */
	public InstancesResponse setInstances(List<? extends InstanceResponse> value) {
		internalSetInstances(value);
		return this;
	}

	/**
	 * Implementation of {@link #setInstances(List)} without chain setter call.
	 */
	protected final void internalSetInstances(List<? extends InstanceResponse> value) {
		// Null is rejected for instances; pass an empty list to clear.
		if (value == null) {
			throw new IllegalArgumentException("Property 'instances' cannot be null.");
		}
		// Clearing first means passing getInstances() itself would empty the list.
		_instances.clear();
		_instances.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getInstances()} property.
	 */
	public InstancesResponse addInstance(InstanceResponse value) {
		internalAddInstance(value);
		return this;
	}

	/**
	 * Implementation of {@link #addInstance(InstanceResponse)} without chain setter call.
	 */
	protected final void internalAddInstance(InstanceResponse value) {
		_instances.add(value);
	}

	/**
	 * Removes a value from the {@link #getInstances()} property.
	 */
	public final void removeInstance(InstanceResponse value) {
		// Removes only the first element equal to the argument.
		_instances.remove(value);
	}

	/**
	 * Getter for property {@value #ERRORS__PROP}.
	 */
	public final List<String> getErrors() {
		return _errors;
	}

	/**
	 * @see #getErrors()
	 */
	public InstancesResponse setErrors(List<? extends String> value) {
		internalSetErrors(value);
		return this;
	}

	/**
	 * Implementation of {@link #setErrors(List)} without chain setter call.
	 */
	protected final void internalSetErrors(List<? extends String> value) {
		// Unlike internalSetInstances there is no explicit null check here; addAll throws
		// NullPointerException for null.
		_errors.clear();
		_errors.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getErrors()} property.
	 */
	public InstancesResponse addError(String value) {
		internalAddError(value);
		return this;
	}

	/**
	 * Implementation of {@link #addError(String)} without chain setter call.
	 */
	protected final void internalAddError(String value) {
		_errors.add(value);
	}

	/**
	 * Removes a value from the {@link #getErrors()} property.
	 */
	public final void removeError(String value) {
		_errors.remove(value);
	}

	@Override
	public String jsonType() {
		return INSTANCES_RESPONSE__TYPE;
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
			case INSTANCES__PROP: return getInstances();
			case ERRORS__PROP: return getErrors();

			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Conversions.asList adapts the untyped value to a typed list before it is copied in.
			case INSTANCES__PROP: internalSetInstances(Conversions.asList(InstanceResponse.class, value)); break;
			case ERRORS__PROP: internalSetErrors(Conversions.asList(String.class, value)); break;

		}
	}

	/** Reads a new instance from the given reader. */
	public static InstancesResponse readInstancesResponse(JsonReader in) throws IOException {
		InstancesResponse result = new InstancesResponse();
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
		out.name("instances");
		out.beginArray();
		// Every element is written through its own writeTo, so a null element would fail here.
		for (InstanceResponse x : getInstances()) {
			x.writeTo(out);
		}
		out.endArray();
		out.name("errors");
		out.beginArray();
		for (String x : getErrors()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "instances": {
				// Each array element is read as a full nested InstanceResponse object.
				List<InstanceResponse> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(InstanceResponse.readInstanceResponse(in));
				}
				in.endArray();
				setInstances(newValue);
				break;
			}
			case "errors": {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// JSON nulls are accepted and kept as null entries in the error list.
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setErrors(newValue);
				break;
			}
			default:
				super.readField(in, field);
				break;
		}
	}

}
