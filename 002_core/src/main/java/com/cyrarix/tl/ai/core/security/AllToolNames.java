/*
 * Supplies the sorted tool-name choices for grants and denies. It merges the tools that can be
 * called now, from the tool registry and from every MCP server, with every tool name the policy
 * mentions anywhere. The mentions come from group memberships, the baseline, the background
 * allow-list and each role's grants and denies. Each source is optional: an inactive service or a
 * null policy simply contributes nothing.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.func.Function0;
import com.cyrarix.tl.ai.core.mcp.McpServerRegistry;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for the tool names inside {@code tool-access.tool-access.ROLE.grants} and
 * {@code ...denies}: the union of the tools that the application can currently call and the tool
 * names already referenced by the policy.
 *
 * <p>
 * A tool name referenced in the policy but no longer available must still be selectable,
 * otherwise a grant referencing it could not be represented in the dropdown.
 * </p>
 *
 * <p>
 * Both registry services are optional from this function's point of view - if they are not active
 * the policy's own references are all there is to choose from.
 * </p>
 */
public class AllToolNames extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		// The policy may be null here; union handles that by offering the callable tools only.
		return union(callableToolNames(), AiToolAccessService.policy());
	}

	/** Tools the application can currently execute, by configured name where there is one. */
	private static Collection<String> callableToolNames() {
		List<String> names = new ArrayList<>();

		if (ToolRegistryService.Module.INSTANCE.isActive()) {
			ToolRegistryService service = ToolRegistryService.getInstance();
			for (String providerName : service.getToolNames()) {
				String configName = service.getConfigName(providerName);
				// The configured name replaces the provider name; e.g. a provider name p with
				// config name c offers c and not p.
				names.add(configName != null ? configName : providerName);
			}
		}

		if (McpServerRegistry.Module.INSTANCE.isActive()) {
			McpServerRegistry mcp = McpServerRegistry.getInstance();
			for (String serverName : mcp.getServerNames()) {
				List<Tool> tools = mcp.getTools(serverName);
				// A server whose tool list is null is skipped, so it does not stop the other
				// servers from being listed.
				if (tools == null) {
					continue;
				}
				for (Tool tool : tools) {
					names.add(tool.name());
				}
			}
		}

		return names;
	}

	/**
	 * Union of callable tool names and names referenced in the policy, de-duplicated and ordered
	 * alphabetically.
	 */
	static List<String> union(Collection<String> callableTools, ToolAccessPolicy policy) {
		// Unlike the other name functions, no blank filter is applied here; callable names go in
		// unchanged.
		Set<String> names = new TreeSet<>(callableTools);

		if (policy != null) {
			// Group members count as references too, so a tool named only in a group stays
			// selectable.
			for (ToolAccessPolicy.GroupMembership group : policy.getToolGroups().values()) {
				names.addAll(group.getTools());
			}
			// The baseline references tools exactly like a grant does and must be editable from here
			// as well.
			if (policy.getBaseline() != null) {
				addNamedTools(names, policy.getBaseline().getGrants());
			}

			// The same holds for the tools of the background allow-list.
			ToolAccessPolicy.BackgroundAllowlist allowlist = policy.getBackgroundAllowlist();
			if (allowlist != null) {
				addNamedTools(names, allowlist.getGrants());
			}

			// Both the grants and the denies of every role contribute.
			for (ToolAccessPolicy.RoleAccess roleAccess : policy.getToolAccess().values()) {
				addNamedTools(names, roleAccess.getGrants());
				addNamedTools(names, roleAccess.getDenies());
			}
		}

		return new ArrayList<>(names);
	}

	private static void addNamedTools(Set<String> names, Collection<ToolAccessPolicy.Grant> entries) {
		for (ToolAccessPolicy.Grant entry : entries) {
			names.addAll(entry.getTools());
		}
	}

}
