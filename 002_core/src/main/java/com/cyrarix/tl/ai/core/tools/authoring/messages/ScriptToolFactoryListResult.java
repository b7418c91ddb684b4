/*
 * Wraps a list of script tool factory names as a JSON message. The fluent setters and
 * addFactoryName fill a single final list, writeFields emits it as the factoryNames array, and
 * readField parses that array into a fresh list before replacing the contents. The reflective get
 * and set read and replace the same list under the same key.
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
 * Result of listing script tool factories.
 */
public class ScriptToolFactoryListResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type identifier for {@link ScriptToolFactoryListResult}. */
	public static final String SCRIPT_TOOL_FACTORY_LIST_RESULT__TYPE = "ScriptToolFactoryListResult";

	/** Identifier for the property {@link #getFactoryNames() FactoryNames}. */
	public static final String FACTORY_NAMES__PROP = "factoryNames";

	/** Creates a new {@link ScriptToolFactoryListResult} instance. */
	public static ScriptToolFactoryListResult create() {
		return new ScriptToolFactoryListResult();
	}

	/**
	 * Final list whose contents the setters replace in place, so references from getFactoryNames()
	 * stay current.
	 */
	private final List<String> _factoryNames = new ArrayList<>();

	static final List<String> PROPERTIES;
	static {
		{ List<String> local = Arrays.asList(
			FACTORY_NAMES__PROP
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
	protected ScriptToolFactoryListResult() {
		// Default constructor for deserialization.
	}

	/** The factory names. */
	public final List<String> getFactoryNames() {
		// The live list is returned; changes made through it are written by writeFields.
		return _factoryNames;
	}

	/** @see #getFactoryNames() */
	public ScriptToolFactoryListResult setFactoryNames(List<? extends String> value) {
		internalSetFactoryNames(value);
		return this;
	}

	/** @see #getFactoryNames() */
	protected final void internalSetFactoryNames(List<? extends String> value) {
		// clear runs before addAll, so setFactoryNames(getFactoryNames()) ends empty, and a null
		// argument throws NullPointerException from addAll after the list is already cleared.
		_factoryNames.clear();
		_factoryNames.addAll(value);
	}

	/** Adds a value to {@link #getFactoryNames()}. */
	public ScriptToolFactoryListResult addFactoryName(String value) {
		internalAddFactoryName(value);
		return this;
	}

	/** Adds a value to {@link #getFactoryNames()}. */
	protected final void internalAddFactoryName(String value) {
		// Duplicates and nulls are appended as given; adding "x" twice lists it twice.
		_factoryNames.add(value);
	}

	/** Removes a value from {@link #getFactoryNames()}. */
	public final void removeFactoryName(String value) {
		// Removes only the first equal entry; an absent name is a no-op.
		_factoryNames.remove(value);
	}

	@Override
	public String jsonType() {
		return SCRIPT_TOOL_FACTORY_LIST_RESULT__TYPE;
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
			case FACTORY_NAMES__PROP: return getFactoryNames();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// The converted list replaces all names; a null from the conversion fails in addAll.
			case FACTORY_NAMES__PROP: internalSetFactoryNames(Conversions.asList(String.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ScriptToolFactoryListResult readScriptToolFactoryListResult(JsonReader in) throws IOException {
		ScriptToolFactoryListResult result = new ScriptToolFactoryListResult();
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
		out.name(FACTORY_NAMES__PROP);
		// An empty list is still written, as factoryNames: [].
		out.beginArray();
		for (String x : getFactoryNames()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case FACTORY_NAMES__PROP: {
				// The fresh list is assigned only after endArray, so an IOException mid-array
				// keeps the old names.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setFactoryNames(newValue);
				break;
			}
			// Unrecognised keys are passed to the base class.
			default: super.readField(in, field);
		}
	}

}
