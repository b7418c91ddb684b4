/*
 * Supplies the sorted role names offered as keys of the tool-access map. apply merges the names of
 * all BoundedRole objects with the role keys the current policy already uses. When the persistency
 * layer is not active, no roles are read, and the policy keys are all there is to choose from.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.func.Function0;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.tool.boundsec.wrap.BoundedRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for the keys of `tool-access.tool-access`: all
 * {@link BoundedRole security roles} defined in this application, unioned with every role name
 * referenced in the current policy.
 *
 * <p>
 * Offered as a dropdown, a misspelled role name cannot be entered by accident. The policy's own
 * references are kept deliberately, for the same reason as in {@link AllToolNames}: a role whose
 * {@link BoundedRole} was deleted must remain selectable.
 * </p>
 */
public class AllSecurityRoles extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		return union(existingRoleNames(), AiToolAccessService.policy());
	}

	/**
	 * The names of the roles defined in this application, or empty without an active persistency
	 * layer.
	 */
	private static Collection<String> existingRoleNames() {
		// BoundedRole.getAll reads persistent objects, so the roles are only listed while the
		// persistency layer is running.
		if (!PersistencyLayer.Module.INSTANCE.isActive()) {
			return List.of();
		}
		List<String> names = new ArrayList<>();
		// Every role contributes its name. Blank or null names are dropped later, in union.
		for (BoundedRole role : BoundedRole.getAll()) {
			names.add(role.getName());
		}
		return names;
	}

	/**
	 * Union of the roles defined in this application and the role names referenced in the policy,
	 * de-duplicated and ordered alphabetically.
	 * 
	 * <p>
	 * Keeping the referenced names lets a role that was deleted remain editable in the dropdown.
	 * Blank entries of the defined roles are dropped.
	 * </p>
	 */
	static List<String> union(Collection<String> existingRoles, ToolAccessPolicy policy) {
		// The result is sorted and has no duplicates. E.g. roles [Reader, Admin] plus a policy key
		// Reader gives [Admin, Reader].
		Set<String> roles = new TreeSet<>();
		for (String name : existingRoles) {
			if (name != null && !name.isBlank()) {
				roles.add(name);
			}
		}

		if (policy != null) {
			// Only the keys of the tool-access map count as referenced roles, and they skip the
			// blank filter.
			roles.addAll(policy.getToolAccess().keySet());
		}

		return new ArrayList<>(roles);
	}

}
