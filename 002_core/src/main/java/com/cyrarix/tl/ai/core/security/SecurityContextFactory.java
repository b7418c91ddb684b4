package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.core.agent.SecurityContext;

/**
 * Creates the {@link SecurityContext} of a run from its resolved {@link RunPrincipal}.
 */
public interface SecurityContextFactory {

	/** The context of a run of the given principal. */
	SecurityContext createSecurityContext(RunPrincipal run);

}
