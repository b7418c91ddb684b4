/*
 * Describes one script tool in full: whether it exists, five string attributes, a concurrency flag
 * and an ordered list of ScriptToolParamInfo parameter specs. writeFields emits the eight keys in
 * PROPERTIES order and writes each parameter as a nested object through that parameter's own
 * writeTo; readField reads the array back with ScriptToolParamInfo.readScriptToolParamInfo. The
 * JSON shape of each parameter is therefore set by ScriptToolParamInfo, not here. Reflective get
 * and set expose the same keys, with the parameters list converted by Conversions.asList on set.
 */
package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Full detail of one script tool. */
public class ScriptToolDetail extends AbstractDataObject implements ReflectiveDataObject {

	/** Type identifier for {@link ScriptToolDetail}. */
	public static final String SCRIPT_TOOL_DETAIL__TYPE = "ScriptToolDetail";

	/** Identifier for the property {@link #isExists() Exists}. */
	public static final String EXISTS__PROP = "exists";

	/** Identifier for the property {@link #getName() Name}. */
	public static final String NAME__PROP = "name";

	/** Identifier for the property {@link #getLabel() Label}. */
	public static final String LABEL__PROP = "label";

	/** Identifier for the property {@link #getDescription() Description}. */
	public static final String DESCRIPTION__PROP = "description";

	/** Identifier for the property {@link #getImplementation() Implementation}. */
	public static final String IMPLEMENTATION__PROP = "implementation";

	/** Identifier for the property {@link #getMode() Mode}. */
	public static final String MODE__PROP = "mode";

	/** Identifier for the property {@link #isConcurrencySafe() ConcurrencySafe}. */
	public static final String CONCURRENCY_SAFE__PROP = "concurrencySafe";

	/** Identifier for the property {@link #getParameters() Parameters}. */
	public static final String PARAMETERS__PROP = "parameters";

	/** Creates a new {@link ScriptToolDetail} instance. */
	public static ScriptToolDetail create() {
		return new ScriptToolDetail();
	}

	/**
	 * False by default, so a freshly created detail says the tool does not exist until
	 * setExists(true) is called.
	 */
	private boolean _exists = false;

	private String _name = "";

	private String _label = "";

	private String _description = "";

	private String _implementation = "";

	private String _mode = "";

	private boolean _concurrencySafe = false;

	/**
	 * Final list kept for the instance's lifetime; the setters replace its contents in place,
	 * never the list object.
	 */
	private final List<ScriptToolParamInfo> _parameters = new ArrayList<>();

	/**
	 * Same key order as writeFields uses, from exists through parameters.
	 */
	static final List<String> PROPERTIES;
	static {
		{ List<String> local = Arrays.asList(
			EXISTS__PROP,
			NAME__PROP,
			LABEL__PROP,
			DESCRIPTION__PROP,
			IMPLEMENTATION__PROP,
			MODE__PROP,
			CONCURRENCY_SAFE__PROP,
			PARAMETERS__PROP
		);
		PROPERTIES = Collections.unmodifiableList(local);
		}
		{
			HashSet<String> tmp = new HashSet<>();
			tmp.addAll(Arrays.asList());
			TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
		}
	}
	static final Set<String> TRANSIENT_PROPERTIES;

	@SuppressWarnings("unused")
	protected ScriptToolDetail() {
		// Default constructor for deserialization.
	}

	/** Whether the tool exists. */
	public final boolean isExists() {
		return _exists;
	}

	/** @see #isExists() */
	public ScriptToolDetail setExists(boolean value) {
		internalSetExists(value);
		return this;
	}

	/** @see #isExists() */
	protected final void internalSetExists(boolean value) {
		_exists = value;
	}

	/** The technical name of the tool. */
	public final String getName() {
		return _name;
	}

	/** @see #getName() */
	public ScriptToolDetail setName(String value) {
		internalSetName(value);
		return this;
	}

	/** @see #getName() */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/** The human-readable label. */
	public final String getLabel() {
		return _label;
	}

	/** @see #getLabel() */
	public ScriptToolDetail setLabel(String value) {
		internalSetLabel(value);
		return this;
	}

	/** @see #getLabel() */
	protected final void internalSetLabel(String value) {
		_label = value;
	}

	/** The description of what the tool does. */
	public final String getDescription() {
		return _description;
	}

	/** @see #getDescription() */
	public ScriptToolDetail setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/** @see #getDescription() */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	/** The implementation reference of the tool. */
	public final String getImplementation() {
		return _implementation;
	}

	/** @see #getImplementation() */
	public ScriptToolDetail setImplementation(String value) {
		internalSetImplementation(value);
		return this;
	}

	/** @see #getImplementation() */
	protected final void internalSetImplementation(String value) {
		_implementation = value;
	}

	/** The operating mode. */
	public final String getMode() {
		return _mode;
	}

	/** @see #getMode() */
	public ScriptToolDetail setMode(String value) {
		internalSetMode(value);
		return this;
	}

	/** @see #getMode() */
	protected final void internalSetMode(String value) {
		_mode = value;
	}

	/** Whether the tool is safe to execute concurrently. */
	public final boolean isConcurrencySafe() {
		return _concurrencySafe;
	}

	/** @see #isConcurrencySafe() */
	public ScriptToolDetail setConcurrencySafe(boolean value) {
		internalSetConcurrencySafe(value);
		return this;
	}

	/** @see #isConcurrencySafe() */
	protected final void internalSetConcurrencySafe(boolean value) {
		_concurrencySafe = value;
	}

	/** The parameter specifications. */
	public final List<ScriptToolParamInfo> getParameters() {
		// Returns the live list, so edits through it are written out by writeFields without going
		// through addParameter.
		return _parameters;
	}

	/** @see #getParameters() */
	public ScriptToolDetail setParameters(List<? extends ScriptToolParamInfo> value) {
		internalSetParameters(value);
		return this;
	}

	/** @see #getParameters() */
	protected final void internalSetParameters(List<? extends ScriptToolParamInfo> value) {
		// The null check runs before clear, so a rejected call leaves the existing parameters
		// intact rather than emptied.
		if (value == null) {
			throw new IllegalArgumentException("Property 'parameters' cannot be null.");
		}
		// Clearing first means setParameters(getParameters()) empties the source and leaves the
		// list empty.
		_parameters.clear();
		_parameters.addAll(value);
	}

	/** Adds a value to {@link #getParameters()}. */
	public ScriptToolDetail addParameter(ScriptToolParamInfo value) {
		internalAddParameter(value);
		return this;
	}

	/** Adds a value to {@link #getParameters()}. */
	protected final void internalAddParameter(ScriptToolParamInfo value) {
		// Elements must be non-null for writing to succeed, since writeFields calls writeTo on
		// every element.
		_parameters.add(value);
	}

	/** Removes a value from {@link #getParameters()}. */
	public final void removeParameter(ScriptToolParamInfo value) {
		// Removes only the first element equal to the argument under ScriptToolParamInfo's equals;
		// an absent value changes nothing.
		_parameters.remove(value);
	}

	@Override
	public String jsonType() {
		return SCRIPT_TOOL_DETAIL__TYPE;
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
			case EXISTS__PROP: return isExists();
			case NAME__PROP: return getName();
			case LABEL__PROP: return getLabel();
			case DESCRIPTION__PROP: return getDescription();
			case IMPLEMENTATION__PROP: return getImplementation();
			case MODE__PROP: return getMode();
			case CONCURRENCY_SAFE__PROP: return isConcurrencySafe();
			case PARAMETERS__PROP: return getParameters();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Unboxing a null Boolean here throws NullPointerException; the same holds for the
			// concurrency flag below.
			case EXISTS__PROP: internalSetExists((Boolean) value); break;
			case NAME__PROP: internalSetName((String) value); break;
			case LABEL__PROP: internalSetLabel((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
			case IMPLEMENTATION__PROP: internalSetImplementation((String) value); break;
			case MODE__PROP: internalSetMode((String) value); break;
			case CONCURRENCY_SAFE__PROP: internalSetConcurrencySafe((Boolean) value); break;
			// If the conversion yields null, the explicit check in internalSetParameters rejects
			// it with IllegalArgumentException.
			case PARAMETERS__PROP: internalSetParameters(Conversions.asList(ScriptToolParamInfo.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ScriptToolDetail readScriptToolDetail(JsonReader in) throws IOException {
		ScriptToolDetail result = new ScriptToolDetail();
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
		// Scalar keys are written first, in PROPERTIES order, and the parameters array comes last.
		out.name(EXISTS__PROP);
		out.value(isExists());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(LABEL__PROP);
		out.value(getLabel());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(IMPLEMENTATION__PROP);
		out.value(getImplementation());
		out.name(MODE__PROP);
		out.value(getMode());
		out.name(CONCURRENCY_SAFE__PROP);
		out.value(isConcurrencySafe());
		out.name(PARAMETERS__PROP);
		out.beginArray();
		for (ScriptToolParamInfo x : getParameters()) {
			// Each parameter writes itself as a nested JSON object inside the array; a null entry
			// throws NullPointerException here.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case EXISTS__PROP: {
				// Both boolean keys require a JSON boolean token; nextBoolean reads it from the
				// stream.
				setExists(in.nextBoolean());
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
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
			case IMPLEMENTATION__PROP: {
				setImplementation(JsonUtil.nextStringOptional(in));
				break;
			}
			case MODE__PROP: {
				setMode(JsonUtil.nextStringOptional(in));
				break;
			}
			case CONCURRENCY_SAFE__PROP: {
				setConcurrencySafe(in.nextBoolean());
				break;
			}
			case PARAMETERS__PROP: {
				// Parsed parameters go into a fresh list assigned after endArray, so a failure
				// mid-array keeps the previous parameters.
				List<ScriptToolParamInfo> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// readScriptToolParamInfo must consume exactly one array element, or the
					// hasNext loop loses its place in the stream.
					newValue.add(ScriptToolParamInfo.readScriptToolParamInfo(in));
				}
				in.endArray();
				setParameters(newValue);
				break;
			}
			// Any key not listed above goes to the base class to handle.
			default: super.readField(in, field);
		}
	}

}
