package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.ItemDefault;
import com.cyrarix.layout.form.values.edit.annotation.Options;

import java.util.List;
import java.util.Map;

/**
 * Configuration of which roles may use which tools, agents, models and MCP servers.
 *
 * <pre>
 * &lt;tool-access>
 *   &lt;tool-groups>&lt;group name="reports" tools="reports.render, reports.list"/>&lt;/tool-groups>
 *   &lt;baseline>&lt;grants>&lt;grant groups="model.read"/>&lt;/grants>&lt;/baseline>
 *   &lt;background-allowlist>&lt;grants>&lt;grant groups="data.read"/>&lt;/grants>&lt;/background-allowlist>
 *   &lt;tool-access>
 *     &lt;role name="editor">
 *       &lt;grants>&lt;grant groups="data.read, data.write"/>&lt;/grants>
 *       &lt;denies>&lt;deny tools="script-exec.changeData"/>&lt;/denies>
 *     &lt;/role>
 *   &lt;/tool-access>
 *   &lt;agent-access default="all">&lt;roles>&lt;role name="editor">&lt;grants>&lt;grant agents="albert"/>&lt;/grants>&lt;/role>&lt;/roles>&lt;/agent-access>
 *   &lt;model-access default="bound"/>
 *   &lt;mcp-access default="bound"/>
 * &lt;/tool-access>
 * </pre>
 *
 * <p>
 * Tools are named by their qualified name (<code>factory.tool</code>) or the name the tool declares;
 * a grant of a group covers every tool of that group.
 * </p>
 */
public interface ToolAccessPolicy extends ConfigurationItem {

	/** Additional tools of a group, beyond the tools that declare the group themselves. */
	@Name("tool-groups")
	@EntryTag("group")
	@Key("name")
	Map<String, GroupMembership> getToolGroups();

	/** What every user may use, whatever roles he holds. */
	@Name("baseline")
	Baseline getBaseline();

	/** What may be used in a run that nobody watches. */
	@Name("background-allowlist")
	BackgroundAllowlist getBackgroundAllowlist();

	/** The tool grants and denies, by role name. */
	@Name("tool-access")
	@EntryTag("role")
	@Key("name")
	Map<String, RoleAccess> getToolAccess();

	/** Which roles may converse with which agents. */
	@Name("agent-access")
	@ItemDefault
	AgentAccess getAgentAccess();

	/** Which roles may choose which models. */
	@Name("model-access")
	@ItemDefault
	ModelAccess getModelAccess();

	/** Which roles may use which MCP servers. */
	@Name("mcp-access")
	@ItemDefault
	McpAccess getMcpAccess();

	/** The tools that belong to a group. */
	interface GroupMembership extends NamedConfigMandatory {

		/** The name of the group. */
		@Override
		@Options(fun = AllToolGroups.class)
		String getName();

		/** The qualified names of the tools. */
		@Name("tools")
		@Format(CommaSeparatedStrings.class)
		List<String> getTools();
	}

	/** Tools and groups named by a grant or deny. */
	interface Grant extends ConfigurationItem {

		/** The tools, by qualified name. */
		@Name("tools")
		@Options(fun = AllToolNames.class)
		@Format(CommaSeparatedStrings.class)
		List<String> getTools();

		/** The groups. */
		@Name("groups")
		@Format(CommaSeparatedStrings.class)
		List<String> getGroups();
	}

	/** Grants for everybody. */
	interface Baseline extends ConfigurationItem {

		/** The grants. */
		@Name("grants")
		@EntryTag("grant")
		List<Grant> getGrants();
	}

	/** What may be used unattended. */
	interface BackgroundAllowlist extends ConfigurationItem {

		/** The grants. */
		@Name("grants")
		@EntryTag("grant")
		List<Grant> getGrants();
	}

	/** The tool grants and denies of one role. */
	interface RoleAccess extends NamedConfigMandatory {

		/** The name of the role. */
		@Override
		@Options(fun = AllSecurityRoles.class)
		String getName();

		/** What the role may use. */
		@Name("grants")
		@EntryTag("grant")
		List<Grant> getGrants();

		/** What the role may not use, even when another role or the baseline grants it. */
		@Name("denies")
		@EntryTag("deny")
		List<Grant> getDenies();
	}

	/** What a user may use of agents when none of his roles is configured. */
	enum AgentDefault {
		/** Every agent. */
		ALL,
		/** No agent. */
		NONE;
	}

	/** What a user may choose of models when none of his roles is configured. */
	enum ModelDefault {
		/** Every model. */
		ALL,
		/** Only the model the agent uses. */
		BOUND,
		/** No model. */
		NONE;
	}

	/** What a user may use of MCP servers when none of his roles is configured. */
	enum McpDefault {
		/** Every server. */
		ALL,
		/** Only the servers the agent uses. */
		BOUND,
		/** No server. */
		NONE;
	}

	/** The agent section. */
	interface AgentAccess extends ConfigurationItem {

		/** For users without a configured role. */
		@Name("default")
		AgentDefault getDefault();

		/** Grants and denies by role name. */
		@Name("roles")
		@EntryTag("role")
		@Key("name")
		Map<String, AgentRoleAccess> getRoles();
	}

	/** Agent grants and denies of one role. */
	interface AgentRoleAccess extends NamedConfigMandatory {

		/** The name of the role. */
		@Override
		@Options(fun = AllSecurityRoles.class)
		String getName();

		/** The granted agents. */
		@Name("grants")
		@EntryTag("grant")
		List<AgentGrant> getGrants();

		/** The denied agents. */
		@Name("denies")
		@EntryTag("deny")
		List<AgentGrant> getDenies();
	}

	/** Agents named by a grant or deny. */
	interface AgentGrant extends ConfigurationItem {

		/** The agent names. */
		@Name("agents")
		@Options(fun = AllAgentNames.class)
		@Format(CommaSeparatedStrings.class)
		List<String> getAgents();
	}

	/** The model section. */
	interface ModelAccess extends ConfigurationItem {

		/** For users without a configured role. */
		@Name("default")
		ModelDefault getDefault();

		/** Grants and denies by role name. */
		@Name("roles")
		@EntryTag("role")
		@Key("name")
		Map<String, ModelRoleAccess> getRoles();
	}

	/** Model grants and denies of one role. */
	interface ModelRoleAccess extends NamedConfigMandatory {

		/** The name of the role. */
		@Override
		@Options(fun = AllSecurityRoles.class)
		String getName();

		/** The granted models. */
		@Name("grants")
		@EntryTag("grant")
		List<ModelGrant> getGrants();

		/** The denied models. */
		@Name("denies")
		@EntryTag("deny")
		List<ModelGrant> getDenies();
	}

	/** Models named by a grant or deny. */
	interface ModelGrant extends ConfigurationItem {

		/** The model names. */
		@Name("models")
		@Options(fun = AllModelNames.class)
		@Format(CommaSeparatedStrings.class)
		List<String> getModels();
	}

	/** The MCP section. */
	interface McpAccess extends ConfigurationItem {

		/** For users without a configured role. */
		@Name("default")
		McpDefault getDefault();

		/** Grants and denies by role name. */
		@Name("roles")
		@EntryTag("role")
		@Key("name")
		Map<String, McpRoleAccess> getRoles();
	}

	/** MCP grants and denies of one role. */
	interface McpRoleAccess extends NamedConfigMandatory {

		/** The name of the role. */
		@Override
		@Options(fun = AllSecurityRoles.class)
		String getName();

		/** The granted servers. */
		@Name("grants")
		@EntryTag("grant")
		List<McpGrant> getGrants();

		/** The denied servers. */
		@Name("denies")
		@EntryTag("deny")
		List<McpGrant> getDenies();
	}

	/** MCP servers named by a grant or deny. */
	interface McpGrant extends ConfigurationItem {

		/** The server names. */
		@Name("servers")
		@Options(fun = AllMcpServerNames.class)
		@Format(CommaSeparatedStrings.class)
		List<String> getServers();
	}

}
