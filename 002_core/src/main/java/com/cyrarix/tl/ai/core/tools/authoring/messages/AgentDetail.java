/*
 * Carries the full definition of one agent as a msgbuf data object that writes and reads itself as
 * JSON. The definition holds an existence flag, name, description, system prompt, and name lists
 * for tools, MCP servers, skills and delegations. Fields are reached three ways: typed getters
 * with chainable setters, reflective get/set keyed by the *__PROP constants, and
 * readField/writeFields during JSON transfer. All three routes go through the same internal
 * setters. The four list fields are final and owned by the instance; setters replace their
 * contents and getters return the live lists.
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

/** Full definition of an agent. */
public class AgentDetail extends AbstractDataObject implements ReflectiveDataObject {

	/**
	 * Type name returned by jsonType.
	 */
	public static final String AGENT_DETAIL__TYPE = "AgentDetail";

	/**
	 * Property keys shared by reflective access, JSON field names and PROPERTIES, so renaming one
	 * changes the JSON format.
	 */
	public static final String EXISTS__PROP = "exists";

	public static final String NAME__PROP = "name";

	public static final String DESCRIPTION__PROP = "description";

	public static final String SYSTEM_PROMPT__PROP = "systemPrompt";

	public static final String TOOLS__PROP = "tools";

	public static final String MCP_SERVERS__PROP = "mcpServers";

	public static final String SKILLS__PROP = "skills";

	public static final String DELEGATIONS__PROP = "delegations";

	/**
	 * Public factory, since the constructor is protected.
	 */
	public static AgentDetail create() {
		return new AgentDetail();
	}

	/**
	 * Defaults apply when a field is never set or is absent from the JSON read: false here and
	 * empty strings for the text fields.
	 */
	private boolean _exists = false;

	private String _name = "";

	private String _description = "";

	private String _systemPrompt = "";

	/**
	 * The lists are final; setters copy the given elements into them instead of keeping the
	 * caller's list.
	 */
	private final List<String> _tools = new ArrayList<>();

	private final List<String> _mcpServers = new ArrayList<>();

	private final List<String> _skills = new ArrayList<>();

	private final List<String> _delegations = new ArrayList<>();

	/**
	 * Listed in the same order in which writeFields emits the properties.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(EXISTS__PROP,
			NAME__PROP, DESCRIPTION__PROP, SYSTEM_PROMPT__PROP, TOOLS__PROP, MCP_SERVERS__PROP, SKILLS__PROP,
			DELEGATIONS__PROP));

	/**
	 * Filled from an empty argument list, so no property of this type is transient.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	/** Constructor for {@link AgentDetail}. */
	protected AgentDetail() {
		super();
	}

	@Override
	public String jsonType() {
		return AGENT_DETAIL__TYPE;
	}

	/** Whether the agent exists. */
	public final boolean isExists() {
		return _exists;
	}

	/** Sets the {@link #isExists()} property. */
	public AgentDetail setExists(boolean value) {
		internalSetExists(value);
		return this;
	}

	/** Internal setter for the {@link #isExists()} property. */
	protected final void internalSetExists(boolean value) {
		_exists = value;
	}

	/** The agent name. */
	public final String getName() {
		return _name;
	}

	/** Sets the {@link #getName()} property. */
	public AgentDetail setName(String value) {
		internalSetName(value);
		return this;
	}

	/** Internal setter for the {@link #getName()} property. */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/** The agent description. */
	public final String getDescription() {
		return _description;
	}

	/** Sets the {@link #getDescription()} property. */
	public AgentDetail setDescription(String value) {
		internalSetDescription(value);
		return this;
	}

	/** Internal setter for the {@link #getDescription()} property. */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	/** The agent-specific system prompt. */
	public final String getSystemPrompt() {
		return _systemPrompt;
	}

	/** Sets the {@link #getSystemPrompt()} property. */
	public AgentDetail setSystemPrompt(String value) {
		internalSetSystemPrompt(value);
		return this;
	}

	/** Internal setter for the {@link #getSystemPrompt()} property. */
	protected final void internalSetSystemPrompt(String value) {
		_systemPrompt = value;
	}

	/** Names of the tools the agent can use. */
	public final List<String> getTools() {
		return _tools;
	}

	/** Sets the {@link #getTools()} property. */
	public AgentDetail setTools(List<? extends String> value) {
		internalSetTools(value);
		return this;
	}

	/** Internal setter for the {@link #getTools()} property. */
	protected final void internalSetTools(List<? extends String> value) {
		// Clearing then adding keeps the same list object, so a reference obtained from getTools
		// sees the new contents. Passing that same list back in would clear it before copying and
		// leave it empty.
		_tools.clear();
		_tools.addAll(value);
	}

	/** Adds values to the {@link #getTools()} property. */
	public AgentDetail addTool(String value) {
		internalAddTool(value);
		return this;
	}

	/** Internal add method for the {@link #getTools()} property. */
	protected final void internalAddTool(String value) {
		// Appends without checking, so the same name can occur more than once.
		_tools.add(value);
	}

	/** Removes values from the {@link #getTools()} property. */
	public final void removeTool(String value) {
		// List.remove(Object) drops only the first equal entry; further duplicates stay.
		_tools.remove(value);
	}

	/** The agent's MCP servers. */
	public final List<String> getMcpServers() {
		return _mcpServers;
	}

	/** Sets the {@link #getMcpServers()} property. */
	public AgentDetail setMcpServers(List<? extends String> value) {
		internalSetMcpServers(value);
		return this;
	}

	/** Internal setter for the {@link #getMcpServers()} property. */
	protected final void internalSetMcpServers(List<? extends String> value) {
		_mcpServers.clear();
		_mcpServers.addAll(value);
	}

	/** Adds values to the {@link #getMcpServers()} property. */
	public AgentDetail addMcpServer(String value) {
		internalAddMcpServer(value);
		return this;
	}

	/** Internal add method for the {@link #getMcpServers()} property. */
	protected final void internalAddMcpServer(String value) {
		_mcpServers.add(value);
	}

	/** Removes values from the {@link #getMcpServers()} property. */
	public final void removeMcpServer(String value) {
		_mcpServers.remove(value);
	}

	/** Names of the agent's skills. */
	public final List<String> getSkills() {
		return _skills;
	}

	/** Sets the {@link #getSkills()} property. */
	public AgentDetail setSkills(List<? extends String> value) {
		internalSetSkills(value);
		return this;
	}

	/** Internal setter for the {@link #getSkills()} property. */
	protected final void internalSetSkills(List<? extends String> value) {
		_skills.clear();
		_skills.addAll(value);
	}

	/** Adds values to the {@link #getSkills()} property. */
	public AgentDetail addSkill(String value) {
		internalAddSkill(value);
		return this;
	}

	/** Internal add method for the {@link #getSkills()} property. */
	protected final void internalAddSkill(String value) {
		_skills.add(value);
	}

	/** Removes values from the {@link #getSkills()} property. */
	public final void removeSkill(String value) {
		_skills.remove(value);
	}

	/** The agent's delegations. */
	public final List<String> getDelegations() {
		return _delegations;
	}

	/** Sets the {@link #getDelegations()} property. */
	public AgentDetail setDelegations(List<? extends String> value) {
		internalSetDelegations(value);
		return this;
	}

	/** Internal setter for the {@link #getDelegations()} property. */
	protected final void internalSetDelegations(List<? extends String> value) {
		_delegations.clear();
		_delegations.addAll(value);
	}

	/** Adds values to the {@link #getDelegations()} property. */
	public AgentDetail addDelegation(String value) {
		internalAddDelegation(value);
		return this;
	}

	/** Internal add method for the {@link #getDelegations()} property. */
	protected final void internalAddDelegation(String value) {
		_delegations.add(value);
	}

	/** Removes values from the {@link #getDelegations()} property. */
	public final void removeDelegation(String value) {
		_delegations.remove(value);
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
		// Unknown field names fall through to a null result.
		switch (field) {
			case EXISTS__PROP: return isExists();
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
			case SYSTEM_PROMPT__PROP: return getSystemPrompt();
			case TOOLS__PROP: return getTools();
			case MCP_SERVERS__PROP: return getMcpServers();
			case SKILLS__PROP: return getSkills();
			case DELEGATIONS__PROP: return getDelegations();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Unknown field names are ignored without error; list values are converted with
		// Conversions.asList before being copied in.
		switch (field) {
			// The value is cast to Boolean and then unboxed for the boolean setter.
			case EXISTS__PROP: internalSetExists((Boolean)value); break;
			case NAME__PROP: internalSetName((String)value); break;
			case DESCRIPTION__PROP: internalSetDescription((String)value); break;
			case SYSTEM_PROMPT__PROP: internalSetSystemPrompt((String)value); break;
			case TOOLS__PROP: internalSetTools(Conversions.asList(String.class, value)); break;
			case MCP_SERVERS__PROP: internalSetMcpServers(Conversions.asList(String.class, value)); break;
			case SKILLS__PROP: internalSetSkills(Conversions.asList(String.class, value)); break;
			case DELEGATIONS__PROP: internalSetDelegations(Conversions.asList(String.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static AgentDetail readAgentDetail(JsonReader in) throws IOException {
		AgentDetail result = new AgentDetail();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields come first, then all properties in PROPERTIES order; each list is
		// written as a JSON array, and an empty list becomes [].
		super.writeFields(out);
		out.name(EXISTS__PROP);
		out.value(isExists());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(SYSTEM_PROMPT__PROP);
		out.value(getSystemPrompt());
		out.name(TOOLS__PROP);
		out.beginArray();
		for (String x : getTools()) {
			out.value(x);
		}
		out.endArray();
		out.name(MCP_SERVERS__PROP);
		out.beginArray();
		for (String x : getMcpServers()) {
			out.value(x);
		}
		out.endArray();
		out.name(SKILLS__PROP);
		out.beginArray();
		for (String x : getSkills()) {
			out.value(x);
		}
		out.endArray();
		out.name(DELEGATIONS__PROP);
		out.beginArray();
		for (String x : getDelegations()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case EXISTS__PROP: {
				// The exists property must be a JSON boolean.
				setExists(in.nextBoolean());
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			case SYSTEM_PROMPT__PROP: {
				setSystemPrompt(JsonUtil.nextStringOptional(in));
				break;
			}
			case TOOLS__PROP: {
				// The whole array is read into a fresh list before setTools replaces the contents,
				// so an IOException mid-array leaves the current list untouched.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setTools(newValue);
				break;
			}
			case MCP_SERVERS__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setMcpServers(newValue);
				break;
			}
			case SKILLS__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setSkills(newValue);
				break;
			}
			case DELEGATIONS__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setDelegations(newValue);
				break;
			}
			// Keys not handled here are passed to the superclass.
			default: super.readField(in, field);
		}
	}

}
