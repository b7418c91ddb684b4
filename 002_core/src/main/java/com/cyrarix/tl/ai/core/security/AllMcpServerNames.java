/*
 * Builds the sorted server-name choices for MCP grants. apply merges the servers configured in the
 * McpServerRegistry with every server named by the current policy's MCP grants and denies.
 * configuredServerNames returns an empty list while the registry is not active, and the choices
 * then consist of policy references alone.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.func.Function0;
import com.cyrarix.tl.ai.core.mcp.McpServerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for `tool-access.mcp-access.roles.NAME.grants.servers`: the names of all
 * MCP server connections configured in the {@link McpServerRegistry}, unioned with every name the
 * policy references.
 *
 * <p>
 * Offering the policy's own references as well is what lets a grant be edited for a server that
 * has since been removed from the configuration - and makes a mistyped server name visible in the
 * dropdown.
 * </p>
 */
public class AllMcpServerNames extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		return union(configuredServerNames(), AiToolAccessService.policy());
	}

	/**
	 * The names of the configured MCP servers, or empty without an active registry.
	 */
	static Collection<String> configuredServerNames() {
		// isActive is checked before getInstance, so this can be called while the registry is not
		// running.
		if (!McpServerRegistry.Module.INSTANCE.isActive()) {
			return List.of();
		}
		return McpServerRegistry.getInstance().getConfiguredServerNames();
	}

	/**
	 * Union of the configured server names and the names referenced in the policy, de-duplicated
	 * and ordered alphabetically.
	 *
	 * <p>
	 * Keeping the referenced names is what makes a misspelled grant visible and a deleted server
	 * still editable in the dropdown. Blank entries are dropped.
	 * </p>
	 */
	static List<String> union(Collection<String> configuredServers, ToolAccessPolicy policy) {
		// The result is sorted and has no duplicates. E.g. configured [s2, s1] plus a grant on s1
		// gives [s1, s2].
		Set<String> names = new TreeSet<>();
		for (String name : configuredServers) {
			if (name != null && !name.isBlank()) {
				names.add(name);
			}
		}

		// Blank names are filtered only on the configured side. Names taken from grants and denies
		// are added unchanged, and a null policy adds none.
		if (policy != null) {
			for (ToolAccessPolicy.McpRoleAccess role : policy.getMcpAccess().getRoles().values()) {
				addNames(names, role.getGrants());
				// Denials are included, so a server that is only ever denied stays selectable.
				addNames(names, role.getDenies());
			}
		}

		return new ArrayList<>(names);
	}

	private static void addNames(Set<String> names, Collection<ToolAccessPolicy.McpGrant> entries) {
		for (ToolAccessPolicy.McpGrant entry : entries) {
			names.addAll(entry.getServers());
		}
	}

}
