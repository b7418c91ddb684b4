package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.function.Predicate;

/**
 * Accepts the tools a run may call.
 */
public class ToolPermissionFilter implements Predicate<Tool> {

	private final SecurityContext _security;

	/**
	 * Creates a {@link ToolPermissionFilter} for the given run's rights.
	 */
	public ToolPermissionFilter(SecurityContext security) {
		_security = security;
	}

	@Override
	public boolean test(Tool tool) {
		return _security.hasToolPermission(tool);
	}

	/**
	 * Why the run may not call the tool.
	 */
	public String denialReason(Tool tool) {
		return "Tool '" + tool.name() + "' is not permitted in this run (execution mode "
			+ _security.executionMode() + ").";
	}

	/**
	 * The tools offered to the model: those the run may call and that can act in the run.
	 */
	public static Predicate<Tool> offeredIn(ToolContext context) {
		ToolPermissionFilter permitted = new ToolPermissionFilter(context.security());
		return tool -> permitted.test(tool) && available(tool, context);
	}

	private static boolean available(Tool tool, ToolContext context) {
		try {
			return tool.unavailableReason(context) == null;
		} catch (RuntimeException ex) {
			// A tool that cannot say whether it can act is not offered.
			return false;
		}
	}

}
