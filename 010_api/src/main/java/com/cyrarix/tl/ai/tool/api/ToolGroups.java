package com.cyrarix.tl.ai.tool.api;

import java.util.List;

/**
 * The groups that {@link ToolMethod#group()} assigns tools to.
 */
public final class ToolGroups {

	/** Every known group. */
	public static final List<String> ALL = List.of("model.read", "data.read", "data.write", "egress",
		"interaction", "agent.authoring", "agent.meta", "workspace", "script");

	private ToolGroups() {
		// Constants only.
	}
}
