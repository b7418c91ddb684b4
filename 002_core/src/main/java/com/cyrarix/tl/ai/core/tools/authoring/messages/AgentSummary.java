/*
 * Holds an agent's name and description as a mutable JSON message object. Fluent setters change
 * the two string fields, writeFields emits them under the keys listed in PROPERTIES, and readField
 * feeds parsed values back through the same setters. The reflective get and set methods map those
 * same keys onto the fields, so a new key must be added to PROPERTIES, both switches, writeFields
 * and readField to stay consistent.
 */
package com.cyrarix.tl.ai.core.tools.authoring.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Short metadata for one agent. */
public class AgentSummary extends AbstractDataObject implements ReflectiveDataObject {

	/** Type identifier for {@link AgentSummary}. */
	public static final String AGENT_SUMMARY__TYPE = "AgentSummary";

	/** Identifier for the property {@link #getName() Name}. */
	public static final String NAME__PROP = "name";

	/** Identifier for the property {@link #getDescription() Description}. */
	public static final String DESCRIPTION__PROP = "description";

	/** Creates a new {@link AgentSummary} instance. */
	public static AgentSummary create() {
		return new AgentSummary();
	}

	/**
	 * Both strings start empty rather than null, so a fresh instance writes "" for each key; a
	 * null passed to a setter is stored as given, with no check.
	 */
	private String _name = "";

	private String _description = "";

	/**
	 * Keys in the same order that writeFields emits them, wrapped unmodifiable because
	 * properties() hands out this one shared static list to every caller.
	 */
	static final List<String> PROPERTIES;
	static {
		{ List<String> local = Arrays.asList(
			NAME__PROP,
			DESCRIPTION__PROP
		);
		PROPERTIES = Collections.unmodifiableList(local);
		}
		{
			HashSet<String> tmp = new HashSet<>();
			tmp.addAll(Arrays.asList());
			// Arrays.asList() with no arguments gives an empty set, so no property is transient;
			// assigning the field by its simple name before its declaration below is legal inside
			// a static initializer.
			TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
		}
	}
	static final Set<String> TRANSIENT_PROPERTIES;

	@SuppressWarnings("unused")
	protected AgentSummary() {
		// Default constructor for deserialization.
	}

	/** The name of the agent. */
	public final String getName() {
		return _name;
	}

	/** @see #getName() */
	public AgentSummary setName(String value) {
		internalSetName(value);
		return this;
	}

	/** @see #getName() */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/** The description of the agent. */
	public final String getDescription() {
		return _description;
	}

	/** @see #getDescription() */
	public AgentSummary setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/** @see #getDescription() */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	@Override
	public String jsonType() {
		return AGENT_SUMMARY__TYPE;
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
		// A null field name throws NullPointerException from the string switch; an unknown name
		// falls through and yields null.
		switch (field) {
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Unknown names are silently ignored; a value that is not a String throws
			// ClassCastException from the cast.
			case NAME__PROP: internalSetName((String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static AgentSummary readAgentSummary(JsonReader in) throws IOException {
		// Starts from the empty defaults, so a key absent from the input leaves that field as "".
		AgentSummary result = new AgentSummary();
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
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			// Keys other than these two are handed to the base class, which decides how to treat
			// them.
			default: super.readField(in, field);
		}
	}

}
