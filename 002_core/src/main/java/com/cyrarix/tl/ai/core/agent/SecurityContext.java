package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.tool.api.Tool;

/**
 * What an agent run may do: which tools it may call, which need approval, and in which mode the
 * system runs.
 */
public interface SecurityContext {

	/** A context that permits every tool without approval, on a development system. */
	SecurityContext UNRESTRICTED = new SecurityContext() {
		@Override
		public boolean hasToolPermission(Tool tool) {
			return true;
		}

		@Override
		public ExecutionMode executionMode() {
			return ExecutionMode.DEVELOPMENT;
		}

		@Override
		public ModelSecurity modelSecurity() {
			return ModelSecurity.UNCHECKED;
		}
	};

	/**
	 * Whether the run may call the given tool at all.
	 */
	boolean hasToolPermission(Tool tool);

	/**
	 * The mode of the system the run works on.
	 */
	ExecutionMode executionMode();

	/**
	 * What the run may read and change of the application's data.
	 */
	ModelSecurity modelSecurity();

	/**
	 * On whose behalf the run works, {@code null} if not known.
	 */
	default RunPrincipal principal() {
		return null;
	}

	/**
	 * Whether the given call may run, must be approved by the user first, or is denied.
	 */
	default PermissionDecision checkApproval(Tool tool, ToolCall call) {
		return hasToolPermission(tool) ? new PermissionDecision.Allowed()
			: new PermissionDecision.Denied("The tool '" + tool.name() + "' is not permitted.");
	}

	/**
	 * Why the run may not use the given capability for the given operation; {@code null} when it
	 * may.
	 */
	default String capabilityDenialReason(String capability, String operation) {
		return null;
	}

}
