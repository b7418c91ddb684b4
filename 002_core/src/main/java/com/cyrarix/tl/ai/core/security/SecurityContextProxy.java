/*
 * Forwards each question it answers to a wrapped context, unchanged, so a subclass overrides only
 * the answers it changes and inherits the rest; RunSecurity.contextFor builds such a subclass that
 * replaces only the principal.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.core.agent.ExecutionMode;
import com.cyrarix.tl.ai.core.agent.PermissionDecision;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.tool.api.Tool;

/**
 * A {@link SecurityContext} that passes every question to another one; subclasses override the
 * answers they change.
 */
public class SecurityContextProxy implements SecurityContext {

	private final SecurityContext _inner;

	/** Creates a proxy of the given context. */
	public SecurityContextProxy(SecurityContext inner) {
		// Stored as given with no null check, so a null inner context fails only when a method is
		// first called.
		_inner = inner;
	}

	@Override
	public boolean hasToolPermission(Tool tool) {
		return _inner.hasToolPermission(tool);
	}

	@Override
	public ExecutionMode executionMode() {
		return _inner.executionMode();
	}

	@Override
	public ModelSecurity modelSecurity() {
		return _inner.modelSecurity();
	}

	/**
	 * Overridden in RunSecurity.contextFor to return the principal the run was created for.
	 */
	@Override
	public RunPrincipal principal() {
		return _inner.principal();
	}

	@Override
	public PermissionDecision checkApproval(Tool tool, ToolCall call) {
		return _inner.checkApproval(tool, call);
	}

	@Override
	public String capabilityDenialReason(String capability, String operation) {
		return _inner.capabilityDenialReason(capability, operation);
	}

}
