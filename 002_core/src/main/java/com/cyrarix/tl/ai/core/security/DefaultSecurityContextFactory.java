/*
 * Supplies the standard way to turn a resolved RunPrincipal into a SecurityContext, through a
 * stateless shared singleton. The factory method and the public static helper give the same
 * result, so the helper can be used without the singleton.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.TopLogicSecurityContext;

/**
 * Default {@link SecurityContextFactory}: builds the {@link TopLogicSecurityContext} for the
 * resolved run.
 */
public class DefaultSecurityContextFactory implements SecurityContextFactory {

	/**
	 * Singleton {@link DefaultSecurityContextFactory} instance.
	 */
	public static final DefaultSecurityContextFactory INSTANCE = new DefaultSecurityContextFactory();

	@Override
	public SecurityContext createSecurityContext(RunPrincipal run) {
		return defaultContext(run);
	}

	/**
	 * The context a run of the given principal gets.
	 *
	 * <p>
	 * The principal's background mode is passed along with its account.
	 * </p>
	 */
	public static SecurityContext defaultContext(RunPrincipal run) {
		// Only the principal's account and background flag reach the context.
		return TopLogicSecurityContext.forRun(run.account(), run.background());
	}

}
