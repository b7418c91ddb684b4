package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.tool.api.Tool;

/**
 * How the tool access names the tools it decides about.
 */
public final class ToolAuthorization {

	private ToolAuthorization() {
		// Namespace only.
	}

	/**
	 * How a tool is identified for the policy.
	 */
	@FunctionalInterface
	public interface Identities {

		/** By the name and group the tool declares. */
		Identities DECLARED_ONLY = tool -> new ToolIdentity(tool.name(), tool.name(), tool.group());

		/** The identity of the tool. */
		ToolIdentity identify(Tool tool);
	}

}
