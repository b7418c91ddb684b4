/*
 * Produces the sorted list of agent names offered for the agents of a tool-access grant. apply
 * merges the agents that exist now with every name that the current policy's agent grants and
 * denies mention. existingAgentNames queries the agent definitions and, if that query throws,
 * falls back to the configured agents. union then filters out blank names on the existing side,
 * adds the policy names, de-duplicates and sorts.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.func.Function0;
import com.cyrarix.tl.ai.core.agent.AgentDefinition;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for `tool-access.agent-access.roles.NAME.grants.agents`: all agent names
 * currently known to this application, unioned with every agent name the policy references.
 */
public class AllAgentNames extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		return union(existingAgentNames(), AiToolAccessService.policy());
	}

	/**
	 * The agents that exist in this application.
	 * 
	 * <p>
	 * Degrades rather than throws: if listing the agents fails, the agents configured in
	 * {@link TopLogicAgentDefinitions} are offered instead.
	 * </p>
	 */
	public static Collection<String> existingAgentNames() {
		List<String> names = new ArrayList<>();
		try {
			// Names collected before a RuntimeException stay in the list, and the fallback names
			// are added to them. Any duplicates are removed later by union.
			for (AgentDefinition agent : AgentDefinitionQuery.getInstance().getAllAgents()) {
				names.add(agent.name());
			}
		} catch (RuntimeException ex) {
			Logger.warn("Listing the agents of this application failed; offering the configured ones only.", ex,
				AllAgentNames.class);
			// Without an active TopLogicAgentDefinitions module the fallback adds nothing, so
			// after a failure the result can be empty.
			if (TopLogicAgentDefinitions.Module.INSTANCE.isActive()) {
				names.addAll(TopLogicAgentDefinitions.getInstance().getAllConfigAgents().keySet());
			}
		}
		return names;
	}

	/**
	 * Union of the existing agents and the names referenced in the policy, ordered by name.
	 *
	 * <p>
	 * Keeping the referenced names is what makes a misspelled grant visible, and a removed agent
	 * still editable in the dropdown. Blank entries are dropped.
	 * </p>
	 */
	static List<String> union(Collection<String> existingAgents, ToolAccessPolicy policy) {
		// The TreeSet both removes duplicates and gives natural String order. E.g. existing [b, a]
		// plus a grant naming a gives [a, b].
		Set<String> names = new TreeSet<>();
		for (String name : existingAgents) {
			if (name != null && !name.isBlank()) {
				names.add(name);
			}
		}

		// A null policy yields only the existing agents. The blank filter applies to existing
		// names only; names from grants and denies are added as they are.
		if (policy != null) {
			for (ToolAccessPolicy.AgentRoleAccess role : policy.getAgentAccess().getRoles().values()) {
				addNames(names, role.getGrants());
				// Denials count as references too, so a name that is only ever denied stays
				// selectable.
				addNames(names, role.getDenies());
			}
		}

		return new ArrayList<>(names);
	}

	private static void addNames(Set<String> names, Collection<ToolAccessPolicy.AgentGrant> entries) {
		for (ToolAccessPolicy.AgentGrant entry : entries) {
			names.addAll(entry.getAgents());
		}
	}

}
