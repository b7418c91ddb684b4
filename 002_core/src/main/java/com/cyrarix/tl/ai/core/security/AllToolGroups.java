/*
 * Collects the selectable tool-group keys for the policy's group memberships, sorted and without
 * duplicates. apply starts from the fixed ToolGroups.ALL set. It then adds the non-blank groups of
 * registered tools and the groups the policy already defines, each only while its service is
 * active.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.func.Function0;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolGroups;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default value function for the {@link ToolAccessPolicy.GroupMembership} group keys of
 * {@link ToolAccessPolicy#getToolGroups()}: the groups known to {@link ToolGroups}, the groups
 * carried by registered tools, and the groups already named in the policy.
 *
 * <p>
 * The registry is only consulted while {@link ToolRegistryService} is active, the policy only while
 * {@link AiToolAccessService} is.
 * </p>
 */
public class AllToolGroups extends Function0<List<String>> {

	@Override
	public List<String> apply() {
		// The fixed group set is always offered, even when neither service is active.
		Set<String> groups = new TreeSet<>(ToolGroups.ALL);

		if (ToolRegistryService.Module.INSTANCE.isActive()) {
			for (Tool tool : ToolRegistryService.getInstance().getTools()) {
				// A tool with a blank group contributes no group.
				if (!tool.group().isBlank()) {
					groups.add(tool.group());
				}
			}
		}

		if (AiToolAccessService.Module.INSTANCE.isActive()) {
			// Keeps groups that the policy defines even if no registered tool carries them any
			// longer.
			groups.addAll(AiToolAccessService.policy().getToolGroups().keySet());
		}

		return new ArrayList<>(groups);
	}

}
