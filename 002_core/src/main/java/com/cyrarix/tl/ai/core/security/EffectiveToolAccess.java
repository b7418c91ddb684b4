/*
 * Answers, for one run, whether each tool or capability is allowed. It combines the configured
 * RoleToolAccess with the principal's roles and the administrator and background flags, all fixed
 * at construction. A tool decision goes through three stages. First comes the policy's answer for
 * the roles. Then an administrator override allows the tool while keeping the policy's denial
 * attached. Finally, for background runs, a ceiling turns an allowed result into a denial when the
 * tool is not allowed unattended. Tools are mapped to ToolIdentity through the chosen Identities.
 * The listings read the tool registry on every call and are empty while it is not active.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The tool access of one run: the policy as seen by the principal the run acts for.
 *
 * <p>
 * The roles of the principal are copied on creation, so later changes to them do not affect this
 * object.
 * </p>
 *
 * @see RoleToolAccess
 */
public class EffectiveToolAccess {

	private final RoleToolAccess _access;

	private final Set<String> _roleNames;

	private final boolean _admin;

	private final boolean _background;

	/**
	 * Every tool lookup in this class goes through this mapping, so grouping, sorting and display
	 * names follow the same identity.
	 */
	private final ToolAuthorization.Identities _identities;

	/**
	 * What a run may use of one capability.
	 *
	 * @param group
	 *        the capability.
	 * @param explanation
	 *        the assessment of the capability.
	 * @param tools
	 *        the tools of this capability, by qualified tool name, alphabetically.
	 */
	public record CapabilityAccess(String group, ToolAccessExplanation explanation, List<Tool> tools) {

		/**
		 * Whether the capability is allowed.
		 */
		public boolean isAllowed() {
			return explanation().allowed();
		}
	}

	/**
	 * Creates the tool access of one run.
	 *
	 * @param access
	 *        the configured policy.
	 * @param roleNames
	 *        the security roles of the principal.
	 * @param admin
	 *        whether the account holds the administrator role.
	 * @param background
	 *        whether the run acts unattended.
	 * @param identities
	 *        how a tool is identified, see {@link ToolAuthorization.Identities};
	 *        {@link ToolAuthorization.Identities#DECLARED_ONLY} when {@code null}.
	 */
	public EffectiveToolAccess(RoleToolAccess access, Collection<String> roleNames, boolean admin,
			boolean background, ToolAuthorization.Identities identities) {
		_access = access;
		// Set.copyOf detaches the roles from the caller's collection, and throws on a null
		// collection or a null element.
		_roleNames = Set.copyOf(roleNames);
		_admin = admin;
		_background = background;
		// A null choice falls back to DECLARED_ONLY, so this field is never null.
		_identities = identities == null ? ToolAuthorization.Identities.DECLARED_ONLY : identities;
	}

	/**
	 * The security roles of the principal.
	 */
	public Set<String> roleNames() {
		return _roleNames;
	}

	/**
	 * Whether the principal carries administrator bypass.
	 */
	public boolean isAdmin() {
		return _admin;
	}

	/**
	 * Whether the run acts unattended.
	 */
	public boolean isBackground() {
		return _background;
	}

	/**
	 * Assesses one tool. An administrator bypasses every tool, but the assessment records the
	 * policy's denial instead of hiding it.
	 *
	 * <p>
	 * In a background run the role grants are necessary but not sufficient: the tool must also be
	 * allowed in the background.
	 * </p>
	 */
	public ToolAccessExplanation explain(Tool tool) {
		// Delegates to the ToolIdentity overload, where the administrator and background rules
		// apply.
		return explain(_identities.identify(tool));
	}

	/**
	 * Assesses one tool by qualified name.
	 *
	 * <p>
	 * If the tool is registered, it is identified as such (see {@link #identify(String)}), otherwise
	 * by the name alone.
	 * </p>
	 *
	 * @see ToolIdentity#of(String)
	 */
	public ToolAccessExplanation explain(String qualifiedToolName) {
		// A name that is not registered still gets a policy answer, through ToolIdentity.of.
		return explain(identify(qualifiedToolName));
	}

	/**
	 * Assesses one tool by its {@link ToolIdentity}.
	 */
	public ToolAccessExplanation explain(ToolIdentity tool) {
		// The attended verdict, including any administrator override, comes first; the background
		// ceiling applies after it, so an administrator is still capped. E.g. an administrator's
		// background run on a tool not allowed in the background is allowed by adminBypass, then
		// denied by backgroundCeiling naming the tool's group.
		ToolAccessExplanation attended = attended(tool);
		if (_background && !_access.allowedInBackground(tool)) {
			return capped(attended, _access.groupOf(tool));
		}
		return attended;
	}

	private ToolAccessExplanation attended(ToolIdentity tool) {
		ToolAccessExplanation policy = _access.explain(_roleNames, tool);
		// The override always allows. policyDenial passes along the policy's refusing rule, or
		// null when the policy allowed anyway.
		if (_admin) {
			return ToolAccessExplanation.allowedBy(ToolAccessRule.adminBypass(), policyDenial(policy));
		}
		return policy;
	}

	/**
	 * Denies a tool that attendedly would have been allowed, because it is not allowed in the
	 * background.
	 *
	 * <p>
	 * A refusal that happened anyway is left as it is, so it still names the rule that refused.
	 * </p>
	 */
	private static ToolAccessExplanation capped(ToolAccessExplanation attended, String group) {
		// An already denied result keeps its own rule as the reason instead of the ceiling.
		if (!attended.allowed()) {
			return attended;
		}
		// The ceiling becomes the deciding rule, and the attended deciding rule is passed along
		// with it.
		return ToolAccessExplanation.deniedBy(ToolAccessRule.backgroundCeiling(group),
			attended.decidedBy());
	}

	/**
	 * Assesses one capability.
	 */
	public ToolAccessExplanation explainCapability(String group) {
		if (RoleToolAccess.IMPLICIT_BASELINE.contains(group)) {
			// The baseline is always allowed, independent of roles, administrator and background.
			return ToolAccessExplanation.allowedBy(ToolAccessRule.implicitBaseline(group));
		}

		// Same order as for tools: first the role policy and the administrator override, then the
		// background ceiling.
		ToolAccessExplanation attended = attendedCapability(group);
		if (_background && !_access.capabilityAllowedInBackground(group)) {
			return capped(attended, group);
		}
		return attended;
	}

	private ToolAccessExplanation attendedCapability(String group) {
		ToolAccessExplanation policy = _access.explainCapability(_roleNames, group);
		if (_admin) {
			return ToolAccessExplanation.allowedBy(ToolAccessRule.adminBypass(), policyDenial(policy));
		}
		return policy;
	}

	/**
	 * Null means there was no policy denial to record.
	 */
	private static ToolAccessRule policyDenial(ToolAccessExplanation policy) {
		return policy.allowed() ? null : policy.decidedBy();
	}

	/**
	 * All capabilities known to this access, each with its assessment and its tools.
	 *
	 * <p>
	 * The capabilities are the union of those known to the policy and those the registered tools
	 * carry.
	 * </p>
	 */
	public List<CapabilityAccess> capabilities() {
		// A TreeSet, so the groups left over after the ordered pass come out alphabetically.
		Set<String> groups = new TreeSet<>(_access.knownCapabilities());
		for (Tool tool : registeredTools()) {
			String group = _access.groupOf(_identities.identify(tool));
			// Tools without a group add nothing here; unclassifiedTools lists them instead.
			if (group != null) {
				groups.add(group);
			}
		}

		List<CapabilityAccess> result = new ArrayList<>();
		// Capabilities of capabilityOrder() first, in that order; all others follow alphabetically.
		for (String group : capabilityOrder()) {
			// remove is true only for a group that is present, so ordered names that exist nowhere
			// are skipped and none is listed twice. E.g. groups {custom, data.read, script} give
			// rows data.read, script, then custom.
			if (groups.remove(group)) {
				result.add(row(group));
			}
		}
		for (String group : groups) {
			result.add(row(group));
		}
		return result;
	}

	private CapabilityAccess row(String group) {
		// Each row runs the full capability assessment, so the baseline, administrator and
		// background rules apply per row.
		return new CapabilityAccess(group, explainCapability(group), toolsOf(group));
	}

	/**
	 * The order in which the known capabilities are listed.
	 */
	public static List<String> capabilityOrder() {
		// A fixed display order. Groups not in this list are still listed, after these.
		return List.of("interaction", "introspection", "model.read", "data.read", "data.write",
			"agent.meta", "workspace", "script", "model.structure", "agent.authoring", "egress");
	}

	/**
	 * The tools of one capability, by qualified name, alphabetically.
	 */
	public List<Tool> toolsOf(String group) {
		List<Tool> result = new ArrayList<>();
		for (Tool tool : registeredTools()) {
			if (group.equals(_access.groupOf(_identities.identify(tool)))) {
				result.add(tool);
			}
		}
		// Sorted by the identity's display name, the same string qualifiedName returns.
		result.sort(Comparator.comparing(this::qualifiedName));
		return result;
	}

	/**
	 * The tools without any capability, by qualified name, alphabetically.
	 */
	public List<Tool> unclassifiedTools() {
		List<Tool> result = new ArrayList<>();
		for (Tool tool : registeredTools()) {
			// A null group means the policy assigns no capability to this identity.
			if (_access.groupOf(_identities.identify(tool)) == null) {
				result.add(tool);
			}
		}
		result.sort(Comparator.comparing(this::qualifiedName));
		return result;
	}

	/**
	 * The qualified name of a tool, as it is displayed.
	 */
	public String qualifiedName(Tool tool) {
		return _identities.identify(tool).displayName();
	}

	/**
	 * Resolves a qualified name to a {@link ToolIdentity}.
	 *
	 * <p>
	 * A tool registered under that name is identified as such; otherwise the identity is built from
	 * the name alone.
	 * </p>
	 */
	private ToolIdentity identify(String qualifiedToolName) {
		// An inactive registry or an unknown name both fall back to identifying the tool by its
		// name alone.
		Tool tool = registry() == null ? null : registry().getTool(qualifiedToolName);
		if (tool == null) {
			return ToolIdentity.of(qualifiedToolName);
		}
		return _identities.identify(tool);
	}

	private Collection<Tool> registeredTools() {
		return registry() == null ? List.of() : registry().getTools();
	}

	/**
	 * The tool registry, or {@code null} when it is not active.
	 */
	private static ToolRegistryService registry() {
		// Looked up on every call rather than kept, so a registry that becomes active later is
		// picked up.
		return ToolRegistryService.Module.INSTANCE.isActive() ? ToolRegistryService.getInstance() : null;
	}

}
