package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.tool.api.ToolGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The tool grants and denies of a {@link ToolAccessPolicy}, decided against the role names a user
 * holds.
 *
 * <p>
 * An explicit deny of a held role wins over every grant; then the baseline and the grants of the
 * held roles allow. A grant or deny names a tool or a whole group. Tools of an
 * {@link #IMPLICIT_BASELINE} group are always allowed.
 * </p>
 */
public class RoleToolAccess {

	/** Groups every run may use, whatever the policy says. */
	public static final Set<String> IMPLICIT_BASELINE = Set.of("interaction", "introspection");

	private final ToolAccessPolicy _policy;

	/** Creates the access of the given policy. */
	public RoleToolAccess(ToolAccessPolicy policy) {
		_policy = policy;
	}

	/** Decides for a tool and a user holding the given roles. */
	public ToolAccessExplanation explain(Set<String> roles, ToolIdentity tool) {
		String group = groupOf(tool);
		if (group != null && IMPLICIT_BASELINE.contains(group)) {
			return ToolAccessExplanation.allowedBy(ToolAccessRule.implicitBaseline(group));
		}
		return decide(roles, tool, group, tool.displayName());
	}

	/** Decides for a whole capability (group) and a user holding the given roles. */
	public ToolAccessExplanation explainCapability(Set<String> roles, String group) {
		if (IMPLICIT_BASELINE.contains(group)) {
			return ToolAccessExplanation.allowedBy(ToolAccessRule.implicitBaseline(group));
		}
		return decide(roles, null, group, group);
	}

	private ToolAccessExplanation decide(Set<String> roles, ToolIdentity tool, String group, String subject) {
		List<String> held = new ArrayList<>(new TreeSet<>(roles));
		ToolAccessRule grant = null;
		String granted = named(baselineGrants(), tool, group);
		if (granted != null) {
			grant = ToolAccessRule.baseline(granted);
		}
		for (String role : held) {
			ToolAccessPolicy.RoleAccess access = _policy.getToolAccess().get(role);
			if (access == null) {
				continue;
			}
			String denied = named(access.getDenies(), tool, group);
			if (denied != null) {
				return ToolAccessExplanation.deniedBy(ToolAccessRule.roleDeny(role, denied),
					grant != null ? grant : roleGrant(held, tool, group));
			}
		}
		if (grant == null) {
			grant = roleGrant(held, tool, group);
		}
		if (grant != null) {
			return ToolAccessExplanation.allowedBy(grant);
		}
		return ToolAccessExplanation.deniedBy(ToolAccessRule.notGranted(subject));
	}

	private ToolAccessRule roleGrant(List<String> held, ToolIdentity tool, String group) {
		for (String role : held) {
			ToolAccessPolicy.RoleAccess access = _policy.getToolAccess().get(role);
			String granted = access == null ? null : named(access.getGrants(), tool, group);
			if (granted != null) {
				return ToolAccessRule.roleGrant(role, granted);
			}
		}
		return null;
	}

	/**
	 * The name of the first entry that names the tool or its group, or <code>null</code>.
	 */
	private static String named(Collection<ToolAccessPolicy.Grant> grants, ToolIdentity tool, String group) {
		if (grants == null) {
			return null;
		}
		for (ToolAccessPolicy.Grant grant : grants) {
			if (tool != null) {
				for (String name : grant.getTools()) {
					if (tool.isNamed(name)) {
						return name.trim();
					}
				}
			}
			if (group != null) {
				for (String name : grant.getGroups()) {
					if (group.equals(name.trim())) {
						return group;
					}
				}
			}
		}
		return null;
	}

	private List<ToolAccessPolicy.Grant> baselineGrants() {
		return _policy.getBaseline() == null ? null : _policy.getBaseline().getGrants();
	}

	private List<ToolAccessPolicy.Grant> backgroundGrants() {
		return _policy.getBackgroundAllowlist() == null ? null : _policy.getBackgroundAllowlist().getGrants();
	}

	/** Whether the tool may be used in a run that nobody watches. */
	public boolean allowedInBackground(ToolIdentity tool) {
		String group = groupOf(tool);
		return (group != null && IMPLICIT_BASELINE.contains(group)) || named(backgroundGrants(), tool, group) != null;
	}

	/** Whether the capability may be used in a run that nobody watches. */
	public boolean capabilityAllowedInBackground(String group) {
		return IMPLICIT_BASELINE.contains(group) || named(backgroundGrants(), null, group) != null;
	}

	/**
	 * The group of the tool: the configured group that lists it, else the group it declares;
	 * <code>null</code> when it has none.
	 */
	public String groupOf(ToolIdentity tool) {
		for (Map.Entry<String, ToolAccessPolicy.GroupMembership> entry : _policy.getToolGroups().entrySet()) {
			for (String name : entry.getValue().getTools()) {
				if (tool.isNamed(name)) {
					return entry.getKey();
				}
			}
		}
		String declared = tool.declaredGroup();
		return declared == null || declared.isBlank() ? null : declared;
	}

	/** The capabilities the policy knows: the standard groups and every group it names. */
	public Collection<String> knownCapabilities() {
		Set<String> result = new TreeSet<>(ToolGroups.ALL);
		result.addAll(_policy.getToolGroups().keySet());
		addGroups(result, baselineGrants());
		addGroups(result, backgroundGrants());
		for (ToolAccessPolicy.RoleAccess access : _policy.getToolAccess().values()) {
			addGroups(result, access.getGrants());
			addGroups(result, access.getDenies());
		}
		return result;
	}

	private static void addGroups(Set<String> result, Collection<ToolAccessPolicy.Grant> grants) {
		if (grants != null) {
			for (ToolAccessPolicy.Grant grant : grants) {
				for (String group : grant.getGroups()) {
					if (!group.isBlank()) {
						result.add(group.trim());
					}
				}
			}
		}
	}

}
