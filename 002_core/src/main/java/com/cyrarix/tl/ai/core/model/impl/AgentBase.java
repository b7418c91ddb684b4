package com.cyrarix.tl.ai.core.model.impl;

import com.cyrarix.model.TLNamed;

import java.util.Set;

/**
 * AI agent - A model-driven task/workflow
 *
 */
public interface AgentBase extends TLNamed {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.model.Agent}.
	 */
	String AGENT_TYPE = "Agent";

	/**
	 * Property name of {@link #getDelegations()}.
	 */
	String DELEGATIONS_ATTR = "delegations";

	/**
	 * Property name of {@link #getDescription()}.
	 */
	String DESCRIPTION_ATTR = "description";

	/**
	 * Property name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Property name of {@link #getInfrastructure()}.
	 */
	String INFRASTRUCTURE_ATTR = "infrastructure";

	/**
	 * Property name of {@link #getMcpServers()}.
	 */
	String MCP_SERVERS_ATTR = "mcpServers";

	/**
	 * Property name of {@link #getName()}.
	 */
	String NAME_ATTR = "name";

	/**
	 * Property name of {@link #getSkills()}.
	 */
	String SKILLS_ATTR = "skills";

	/**
	 * Property name of {@link #getSummary()}.
	 */
	String SUMMARY_ATTR = "summary";

	/**
	 * Property name of {@link #getSystemPrompt()}.
	 */
	String SYSTEM_PROMPT_ATTR = "systemPrompt";

	/**
	 * Property name of {@link #getTools()}.
	 */
	String TOOLS_ATTR = "tools";

	/**
	 * The agents and workflows this agent may call as a tool.
	 */
	default Set<String> getDelegations() {
		// This is an unchecked cast. An element of a type other than String surfaces only when it
		// is read from the set.
		return (Set<String>) tValueByName(DELEGATIONS_ATTR);
	}

	/**
	 * Setter for {@link #getDelegations()}.
	 */
	default void setDelegations(Set<String> newValue) {
		// Every setter writes through tUpdateByName, so the attribute name constant must match the
		// model part name exactly.
		tUpdateByName(DELEGATIONS_ATTR, newValue);
	}

	/**
	 * Adds a value to the {@link #getDelegations() delegations} property.
	 * 
	 * @param newValue
	 *        The value to add.
	 */
	default void addDelegation(String newValue) {
		tAddByName(DELEGATIONS_ATTR, newValue);
	}

	/**
	 * Removes a value from the {@link #getDelegations() delegations} property.
	 * 
	 * @param oldValue
	 *        The value to remove.
	 */
	default void removeDelegation(String oldValue) {
		tRemoveByName(DELEGATIONS_ATTR, oldValue);
	}

	/**
	 * The description of this agent.
	 */
	default String getDescription() {
		return (String) tValueByName(DESCRIPTION_ATTR);
	}

	/**
	 * Setter for {@link #getDescription()}.
	 */
	default void setDescription(String newValue) {
		tUpdateByName(DESCRIPTION_ATTR, newValue);
	}

	/**
	 * A human-readable name of this agent.
	 */
	default String getDisplayName() {
		return (String) tValueByName(DISPLAY_NAME_ATTR);
	}

	/**
	 * Setter for {@link #getDisplayName()}.
	 */
	default void setDisplayName(String newValue) {
		tUpdateByName(DISPLAY_NAME_ATTR, newValue);
	}

	/**
	 * Whether this agent is an infrastructure agent.
	 */
	default boolean getInfrastructure() {
		// Unboxing throws a NullPointerException if the attribute holds no value, so an unset flag
		// cannot be read as false here.
		return (Boolean) tValueByName(INFRASTRUCTURE_ATTR);
	}

	/**
	 * Setter for {@link #getInfrastructure()}.
	 */
	default void setInfrastructure(boolean newValue) {
		// The primitive is autoboxed, so this setter can never store null.
		tUpdateByName(INFRASTRUCTURE_ATTR, newValue);
	}

	/**
	 * The MCP servers this agent may use.
	 */
	default Set<String> getMcpServers() {
		// The elements are server names held as plain strings, not references to server objects.
		return (Set<String>) tValueByName(MCP_SERVERS_ATTR);
	}

	/**
	 * Setter for {@link #getMcpServers()}.
	 */
	default void setMcpServers(Set<String> newValue) {
		tUpdateByName(MCP_SERVERS_ATTR, newValue);
	}

	/**
	 * Adds a value to the {@link #getMcpServers() mcpServers} property.
	 * 
	 * @param newValue
	 *        The value to add.
	 */
	default void addMcpServer(String newValue) {
		tAddByName(MCP_SERVERS_ATTR, newValue);
	}

	/**
	 * Removes a value from the {@link #getMcpServers() mcpServers} property.
	 * 
	 * @param oldValue
	 *        The value to remove.
	 */
	default void removeMcpServer(String oldValue) {
		tRemoveByName(MCP_SERVERS_ATTR, oldValue);
	}

	/**
	 * The skill names this agent uses.
	 */
	default Set<String> getSkills() {
		// The elements are skill names held as strings. Renaming a Skill does not update them.
		return (Set<String>) tValueByName(SKILLS_ATTR);
	}

	/**
	 * Setter for {@link #getSkills()}.
	 */
	default void setSkills(Set<String> newValue) {
		tUpdateByName(SKILLS_ATTR, newValue);
	}

	/**
	 * Adds a value to the {@link #getSkills() skills} property.
	 * 
	 * @param newValue
	 *        The value to add.
	 */
	default void addSkill(String newValue) {
		tAddByName(SKILLS_ATTR, newValue);
	}

	/**
	 * Removes a value from the {@link #getSkills() skills} property.
	 * 
	 * @param oldValue
	 *        The value to remove.
	 */
	default void removeSkill(String oldValue) {
		tRemoveByName(SKILLS_ATTR, oldValue);
	}

	/**
	 * Short description of this agent.
	 */
	default String getSummary() {
		return (String) tValueByName(SUMMARY_ATTR);
	}

	/**
	 * Setter for {@link #getSummary()}.
	 */
	default void setSummary(String newValue) {
		tUpdateByName(SUMMARY_ATTR, newValue);
	}

	/**
	 * The agent's system prompt.
	 */
	default String getSystemPrompt() {
		return (String) tValueByName(SYSTEM_PROMPT_ATTR);
	}

	/**
	 * Setter for {@link #getSystemPrompt()}.
	 */
	default void setSystemPrompt(String newValue) {
		tUpdateByName(SYSTEM_PROMPT_ATTR, newValue);
	}

	/**
	 * The tool names this agent may use.
	 */
	default Set<String> getTools() {
		// This attribute is separate from SkillBase.getTools. An agent's tools do not include
		// those of its skills through this getter.
		return (Set<String>) tValueByName(TOOLS_ATTR);
	}

	/**
	 * Setter for {@link #getTools()}.
	 */
	default void setTools(Set<String> newValue) {
		tUpdateByName(TOOLS_ATTR, newValue);
	}

	/**
	 * Adds a value to the {@link #getTools() tools} property.
	 * 
	 * @param newValue
	 *        The value to add.
	 */
	default void addTool(String newValue) {
		tAddByName(TOOLS_ATTR, newValue);
	}

	/**
	 * Removes a value from the {@link #getTools() tools} property.
	 * 
	 * @param oldValue
	 *        The value to remove.
	 */
	default void removeTool(String oldValue) {
		tRemoveByName(TOOLS_ATTR, oldValue);
	}

}
