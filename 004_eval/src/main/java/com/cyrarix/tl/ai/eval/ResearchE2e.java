package com.cyrarix.tl.ai.eval;

import org.junit.Assume;

/**
 * Switch of the end-to-end research evaluation, which asks real models and a judge: on with
 * <code>-Dtl.ai.research.e2e=true</code>, skipped without.
 */
public class ResearchE2e {

	/** The switch. */
	public static final String ENABLED_PROPERTY = "tl.ai.research.e2e";

	/** Whether the switch is on. */
	public static boolean enabled() {
		return Boolean.getBoolean(ENABLED_PROPERTY);
	}

	/** Skips the test when the switch is off. */
	public static void assumeEnabled() {
		Assume.assumeTrue("the research evaluation is off, enable with -D" + ENABLED_PROPERTY + "=true", enabled());
	}
}
