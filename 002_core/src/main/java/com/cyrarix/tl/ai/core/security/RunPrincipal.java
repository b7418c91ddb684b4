package com.cyrarix.tl.ai.core.security;

import com.cyrarix.knowledge.wrap.person.Person;

/**
 * The resolved principal of an agent run: the account it acts for, how it was entered and whether
 * it runs in the background.
 *
 * @param account
 *        The account whose rights the run has.
 * @param entryPoint
 *        How the caller started the run.
 * @param background
 *        Whether nobody watches the run, so that the background ceiling of the tool access applies.
 */
public record RunPrincipal(Person account, RunEntryPoint entryPoint, boolean background) {
	// Pure value.
}
