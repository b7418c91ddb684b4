/*
 * Wraps the list of AgentSummary entries returned when agents are listed, as a msgbuf data object
 * with the single property "agents". The list is owned by the instance and replaced in place by
 * the setters. JSON writing and reading hand each element to AgentSummary's own writeTo and
 * readAgentSummary, inside a JSON array.
 */
package com.cyrarix.tl.ai.core.tools.authoring.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Result of listing agents. */
public class AgentListResult extends AbstractDataObject implements ReflectiveDataObject {

	public static final String AGENT_LIST_RESULT__TYPE = "AgentListResult";

	public static final String AGENTS__PROP = "agents";

	public static AgentListResult create() {
		return new AgentListResult();
	}

	/**
	 * Final and owned by this object; setAgents copies elements into it rather than keeping the
	 * caller's list.
	 */
	private final List<AgentSummary> _agents = new ArrayList<>();

	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(AGENTS__PROP));

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link AgentListResult}. */
	protected AgentListResult() {
		super();
	}

	@Override
	public String jsonType() {
		return AGENT_LIST_RESULT__TYPE;
	}

	/** The listed agents. */
	public final List<AgentSummary> getAgents() {
		return _agents;
	}

	/** Sets the {@link #getAgents()} property. */
	public AgentListResult setAgents(List<? extends AgentSummary> value) {
		internalSetAgents(value);
		return this;
	}

	/** Internal setter for the {@link #getAgents()} property. */
	protected final void internalSetAgents(List<? extends AgentSummary> value) {
		// Null is rejected before clearing, so a failed call keeps the current agents.
		if (value == null) {
			throw new IllegalArgumentException("Property 'agents' cannot be null.");
		}
		_agents.clear();
		_agents.addAll(value);
	}

	/** Adds values to the {@link #getAgents()} property. */
	public AgentListResult addAgent(AgentSummary value) {
		internalAddAgent(value);
		return this;
	}

	/** Internal add method for the {@link #getAgents()} property. */
	protected final void internalAddAgent(AgentSummary value) {
		// Appends without a duplicate or null check.
		_agents.add(value);
	}

	/** Removes values from the {@link #getAgents()} property. */
	public final void removeAgent(AgentSummary value) {
		_agents.remove(value);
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
			case AGENTS__PROP: return getAgents();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// Reflective set goes through the same null check as setAgents after
			// Conversions.asList.
			case AGENTS__PROP: internalSetAgents(Conversions.asList(AgentSummary.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static AgentListResult readAgentListResult(JsonReader in) throws IOException {
		AgentListResult result = new AgentListResult();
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
		out.name(AGENTS__PROP);
		out.beginArray();
		for (AgentSummary x : getAgents()) {
			// Each summary writes itself as a nested object inside the array.
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case AGENTS__PROP: {
				// All elements are parsed before setAgents replaces the list, so a read error
				// mid-array keeps the previous agents.
				List<AgentSummary> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(AgentSummary.readAgentSummary(in));
				}
				in.endArray();
				setAgents(newValue);
				break;
			}
			// Keys other than "agents" are passed to the superclass.
			default: super.readField(in, field);
		}
	}

}
