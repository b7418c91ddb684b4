/*
 * Builds the sorted model-name choices for model grants. apply merges the models configured in the
 * LLMProviderService with every model named by the current policy's model grants and denies.
 * configuredModelNames returns an empty list while the provider service is not active, and only
 * the policy references are offered then.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.func.Function0;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for `tool-access.model-access.roles.NAME.grants.models`: the names of all
 * language models configured in the {@link LLMProviderService}, unioned with every name the policy
 * references.
 *
 * <p>
 * Offering the policy's own references as well is what lets a grant for a model that is no longer
 * configured keep being edited - and makes a mistyped model name visible in the dropdown.
 * </p>
 */
public class AllModelNames extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		return union(configuredModelNames(), AiToolAccessService.policy());
	}

	/**
	 * The names of the configured language models, or empty without an active service.
	 */
	static Collection<String> configuredModelNames() {
		// isActive is checked before getInstance, so this can be called while the provider service
		// is not running.
		if (!LLMProviderService.Module.INSTANCE.isActive()) {
			return List.of();
		}
		return LLMProviderService.getInstance().getConfiguredModelNames();
	}

	/**
	 * Union of the configured model names and the names referenced in the policy, de-duplicated
	 * and ordered alphabetically.
	 *
	 * <p>
	 * Keeping the referenced names is what makes a misspelled grant visible and a removed model
	 * still editable in the dropdown. Blank entries are dropped.
	 * </p>
	 */
	static List<String> union(Collection<String> configuredModels, ToolAccessPolicy policy) {
		// The result is sorted and has no duplicates. E.g. configured [m2, m1] plus a grant on m1
		// gives [m1, m2].
		Set<String> names = new TreeSet<>();
		for (String name : configuredModels) {
			if (name != null && !name.isBlank()) {
				names.add(name);
			}
		}

		// Blank names are filtered only on the configured side; names from grants and denies are
		// added as they are. A null policy adds none.
		if (policy != null) {
			for (ToolAccessPolicy.ModelRoleAccess role : policy.getModelAccess().getRoles().values()) {
				addNames(names, role.getGrants());
				// Denials count as references too, so a model that is only ever denied stays
				// selectable.
				addNames(names, role.getDenies());
			}
		}

		return new ArrayList<>(names);
	}

	private static void addNames(Set<String> names, Collection<ToolAccessPolicy.ModelGrant> entries) {
		for (ToolAccessPolicy.ModelGrant entry : entries) {
			names.addAll(entry.getModels());
		}
	}

}
