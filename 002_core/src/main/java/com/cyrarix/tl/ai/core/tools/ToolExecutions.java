package com.cyrarix.tl.ai.core.tools;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.Map;

/**
 * Checks that come before a tool call runs.
 */
public final class ToolExecutions {

	private ToolExecutions() {
		// Utility class.
	}

	/**
	 * Why the tool refuses this call, {@code null} if it does not.
	 */
	public static String refusal(Tool tool, Map<String, Object> arguments, ToolContext context) {
		return tool.refusal(arguments, context);
	}

}
