package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.util.ResKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Which roles may use which agents, models and MCP servers, decided from the
 * {@link ToolAccessPolicy} configuration.
 *
 * <p>
 * A policy covers one {@link Dimension}. It holds the grants and denies of each configured role
 * as names and a {@link Fallback} for users without a configured role. Decisions are made against
 * the role names a user holds.
 * </p>
 */
public final class RoleAccessPolicy {

	/** {@link Decision.Granted#byRole()} of a choice granted by the section's default. */
	public static final String DEFAULT_ROLE = "(default)";

	/** {@link Decision.Granted#byRole()} of a choice granted because the agent itself uses it. */
	public static final String AGENT_ROLE = "(agent)";

	/** What is configured by a policy. */
	public enum Dimension {

		/** Agents. */
		AGENT("agent"),

		/** Models. */
		MODEL("model"),

		/** MCP servers. */
		MCP_SERVER("MCP server");

		private final String _label;

		Dimension(String label) {
			_label = label;
		}

		/** The noun a message names the subject with. */
		public String label() {
			return _label;
		}
	}

	/**
	 * What a user may use when none of his roles has an entry in the section.
	 */
	public enum Fallback {

		/** Everything is usable. */
		ALL,

		/** Only what the agent itself uses is usable. */
		BOUND,

		/** Nothing is usable. */
		NONE
	}

	/**
	 * Why a choice is denied.
	 */
	public enum Cause {

		/** Denied: an explicit deny of a role the user holds. */
		ROLE_DENY,

		/**
		 * Denied: no role the user holds grants the name.
		 */
		NOT_GRANTED,

		/**
		 * Denied: the name is not used by the agent, and the fallback {@link Fallback#BOUND}
		 * permits no other.
		 */
		NOT_THE_AGENTS,

		/**
		 * Denied: the agent uses the name itself, and one of the user's roles explicitly denies
		 * it.
		 */
		AGENTS_OWN_DENIED,

		/**
		 * Denied: the agent is an infrastructure agent that nobody converses with; no role grant
		 * changes that.
		 */
		INFRASTRUCTURE_AGENT
	}

	/**
	 * The outcome of a choice.
	 */
	public sealed interface Decision {

		/**
		 * The choice may be used.
		 *
		 * @param byRole
		 *        The role that grants it, or {@link RoleAccessPolicy#DEFAULT_ROLE} resp.
		 *        {@link RoleAccessPolicy#AGENT_ROLE}.
		 */
		record Granted(String byRole) implements Decision {
		}

		/**
		 * The choice is denied.
		 *
		 * @param dimension
		 *        The kind of the denied choice.
		 * @param name
		 *        What was asked for.
		 * @param byRole
		 *        The denying role for {@link Cause#ROLE_DENY}, otherwise <code>null</code>.
		 * @param cause
		 *        Why the choice is denied.
		 */
		record Denied(Dimension dimension, String name, String byRole, Cause cause) implements Decision {

			/**
			 * The reason as resource key.
			 */
			public ResKey reason() {
				return I18NConstants.denial(dimension(), cause(), name(), byRole());
			}

			/**
			 * The reason as a plain text sentence.
			 */
			public String message() {
				String what = dimension().label() + " '" + name() + "'";
				return switch (cause()) {
					case INFRASTRUCTURE_AGENT -> "Permission denied: " + what
						+ " is an infrastructure agent - the application runs it on a user's behalf and nobody"
						+ " converses with it. No role grant changes that.";
					case AGENTS_OWN_DENIED -> "Permission denied: the agent uses " + what
						+ " itself, and it is explicitly denied to your role '" + byRole()
						+ "'. The agent cannot run for this account at all.";
					case ROLE_DENY -> "Permission denied: " + what
						+ " is explicitly denied to your role '" + byRole() + "'.";
					case NOT_THE_AGENTS -> "Permission denied: " + what
						+ " is not the one the agent uses, and none of your roles permits choosing another.";
					case NOT_GRANTED -> "Permission denied: " + what
						+ " is permitted by none of your roles.";
				};
			}
		}
	}

	/** One role's grants and denies of a kind, as names. */
	private record Entry(Set<String> grants, Set<String> denies) {
	}

	private final Dimension _dimension;

	private final Fallback _fallback;

	private final Map<String, Entry> _byRole;

	/**
	 * The role map is built as a TreeMap, so role iteration in the policy is sorted by name.
	 */
	private RoleAccessPolicy(Dimension dimension, Fallback fallback, Map<String, Entry> byRole) {
		_dimension = dimension;
		_fallback = fallback;
		_byRole = byRole;
	}

	/**
	 * The grants and denies of AGENTS.
	 */
	public static RoleAccessPolicy agents(ToolAccessPolicy policy) {
		ToolAccessPolicy.AgentAccess section = policy.getAgentAccess();
		Map<String, Entry> byRole = new TreeMap<>();
		for (ToolAccessPolicy.AgentRoleAccess role : section.getRoles().values()) {
			byRole.put(role.getName(), new Entry(
				names(role.getGrants(), ToolAccessPolicy.AgentGrant::getAgents),
				names(role.getDenies(), ToolAccessPolicy.AgentGrant::getAgents)));
		}
		return new RoleAccessPolicy(Dimension.AGENT, fallbackOf(section.getDefault()), byRole);
	}

	/** The grants and denies of MODELS. */
	public static RoleAccessPolicy models(ToolAccessPolicy policy) {
		ToolAccessPolicy.ModelAccess section = policy.getModelAccess();
		Map<String, Entry> byRole = new TreeMap<>();
		for (ToolAccessPolicy.ModelRoleAccess role : section.getRoles().values()) {
			byRole.put(role.getName(), new Entry(
				names(role.getGrants(), ToolAccessPolicy.ModelGrant::getModels),
				names(role.getDenies(), ToolAccessPolicy.ModelGrant::getModels)));
		}
		return new RoleAccessPolicy(Dimension.MODEL, fallbackOf(section.getDefault()), byRole);
	}

	/** The grants and denies of MCP SERVERS. */
	public static RoleAccessPolicy mcpServers(ToolAccessPolicy policy) {
		ToolAccessPolicy.McpAccess section = policy.getMcpAccess();
		Map<String, Entry> byRole = new TreeMap<>();
		for (ToolAccessPolicy.McpRoleAccess role : section.getRoles().values()) {
			byRole.put(role.getName(), new Entry(
				names(role.getGrants(), ToolAccessPolicy.McpGrant::getServers),
				names(role.getDenies(), ToolAccessPolicy.McpGrant::getServers)));
		}
		return new RoleAccessPolicy(Dimension.MCP_SERVER, fallbackOf(section.getDefault()), byRole);
	}

	/**
	 * The fallback of the AGENT section: {@link Fallback#NONE} or {@link Fallback#ALL}.
	 */
	private static Fallback fallbackOf(ToolAccessPolicy.AgentDefault value) {
		// The agent section has only two outcomes: any value other than NONE, null included, falls
		// back to ALL, never to BOUND.
		return value == ToolAccessPolicy.AgentDefault.NONE ? Fallback.NONE : Fallback.ALL;
	}

	/**
	 * The fallback of the MODEL section.
	 */
	private static Fallback fallbackOf(ToolAccessPolicy.ModelDefault value) {
		// Any value other than ALL and NONE maps to BOUND; a null value throws here instead.
		switch (value) {
			case ALL: return Fallback.ALL;
			case NONE: return Fallback.NONE;
			default: return Fallback.BOUND;
		}
	}

	/**
	 * The fallback of the MCP section.
	 */
	private static Fallback fallbackOf(ToolAccessPolicy.McpDefault value) {
		switch (value) {
			case ALL: return Fallback.ALL;
			case NONE: return Fallback.NONE;
			default: return Fallback.BOUND;
		}
	}

	private static <G> Set<String> names(Collection<G> entries, Function<G, List<String>> namesOf) {
		Set<String> result = new LinkedHashSet<>();
		for (G entry : entries) {
			for (String name : namesOf.apply(entry)) {
				// Blank names are dropped and the rest trimmed, so " gpt " and "gpt" count as the
				// same grant; duplicates across entries collapse.
				if (name != null && !name.isBlank()) {
					result.add(name.trim());
				}
			}
		}
		return result;
	}

	/** What is configured by this policy. */
	public Dimension dimension() {
		return _dimension;
	}

	/**
	 * What a user without a configured role may use of this kind.
	 */
	public Fallback fallback() {
		return _fallback;
	}

	/**
	 * The roles that have an entry of this kind, sorted.
	 */
	public Set<String> configuredRoles() {
		// A copy is returned, so callers cannot change the policy through it.
		return new TreeSet<>(_byRole.keySet());
	}

	/**
	 * All names granted or denied by any role, sorted.
	 */
	public Set<String> mentionedNames() {
		Set<String> result = new TreeSet<>();
		for (Entry entry : _byRole.values()) {
			result.addAll(entry.grants());
			result.addAll(entry.denies());
		}
		return result;
	}

	/**
	 * Whether what the agent itself uses counts as granted, i.e. the fallback is not
	 * {@link Fallback#NONE}.
	 */
	public boolean offersAgentChoice() {
		// With NONE, what the agent uses is not granted on its own; allowed passes an empty set
		// then, so only explicit role grants count.
		return _fallback != Fallback.NONE;
	}

	/**
	 * Decides whether a user holding the given roles may use the given name.
	 *
	 * <p>
	 * An explicit deny of a held role wins over everything, then an explicit grant, then the use by
	 * the agent itself. A user holding a configured role is denied anything else; otherwise the
	 * {@link #fallback()} decides.
	 * </p>
	 *
	 * @param heldRoleNames
	 *        The names of the roles the user holds.
	 * @param name
	 *        What is being chosen: an agent, a model or a server.
	 * @param agentsOwn
	 *        What the agent itself uses of this kind, or <code>null</code> when there is no agent.
	 */
	public Decision check(Collection<String> heldRoleNames, String name, Collection<String> agentsOwn) {
		// Roles are sorted once so that all three passes see them in the same order and the
		// reported role is deterministic.
		List<String> roleNames = stableOrder(heldRoleNames);
		// All denies are checked before any grant: a deny from one held role beats a grant from
		// another, whatever their order.
		for (String roleName : roleNames) {
			Entry entry = _byRole.get(roleName);
			if (entry != null && entry.denies().contains(name)) {
				return new Decision.Denied(_dimension, name, roleName, Cause.ROLE_DENY);
			}
		}
		for (String roleName : roleNames) {
			Entry entry = _byRole.get(roleName);
			if (entry != null && entry.grants().contains(name)) {
				return new Decision.Granted(roleName);
			}
		}
		// The agent's own choice is granted only after explicit denies have been checked, so a
		// role deny still blocks it. A null agentsOwn means there is no agent and skips this step.
		if (agentsOwn != null && agentsOwn.contains(name)) {
			return new Decision.Granted(AGENT_ROLE);
		}
		// Holding any configured role, even one whose lists never mention this name, replaces the
		// fallback: the user is denied rather than given the default.
		for (String roleName : roleNames) {
			if (_byRole.containsKey(roleName)) {
				// A configured role's lists decide, and they do not include the name.
				return new Decision.Denied(_dimension, name, null, Cause.NOT_GRANTED);
			}
		}
		return switch (_fallback) {
			case ALL -> new Decision.Granted(DEFAULT_ROLE);
			// BOUND denies here because the agent's own names were already granted above; anything
			// left is not the agent's.
			case BOUND -> new Decision.Denied(_dimension, name, null, Cause.NOT_THE_AGENTS);
			case NONE -> new Decision.Denied(_dimension, name, null, Cause.NOT_GRANTED);
		};
	}

	/**
	 * All candidates that would be granted, in the order of the candidates.
	 *
	 * @param heldRoleNames
	 *        The names of the roles the user holds.
	 * @param candidates
	 *        The names to check.
	 * @param agentsOwn
	 *        What the agent itself uses of this kind; ignored when {@link #offersAgentChoice()} is
	 *        false.
	 */
	public List<String> allowed(Collection<String> heldRoleNames, Collection<String> candidates,
			Collection<String> agentsOwn) {
		// The offered set is fixed once, so every candidate is checked against the same agent
		// names.
		Collection<String> offered = offersAgentChoice() ? agentsOwn : Set.of();
		List<String> result = new ArrayList<>();
		for (String candidate : candidates) {
			// Only the outcome counts here; the reason for a denial is dropped.
			if (check(heldRoleNames, candidate, offered) instanceof Decision.Granted) {
				result.add(candidate);
			}
		}
		return result;
	}

	private static List<String> stableOrder(Collection<String> heldRoleNames) {
		// Sorted, so that the first matching role is deterministic.
		return new ArrayList<>(new TreeSet<>(heldRoleNames));
	}
}
