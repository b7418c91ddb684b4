package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.core.agent.SecurityContext;

/**
 * The {@link SecurityContext} of a run, resolved from the principal the run acts for.
 */
public final class RunSecurity {

	private static final SecurityContextFactory FACTORY = DefaultSecurityContextFactory.INSTANCE;

	private RunSecurity() {
		// Static only.
	}

	/**
	 * The context of a run of the given principal; it reports that principal, with the entry point
	 * the run was started through.
	 */
	public static SecurityContext contextFor(RunPrincipal principal) {
		return new SecurityContextProxy(FACTORY.createSecurityContext(principal)) {
			@Override
			public RunPrincipal principal() {
				return principal;
			}
		};
	}

}
