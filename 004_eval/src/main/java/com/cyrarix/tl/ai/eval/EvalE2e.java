package com.cyrarix.tl.ai.eval;

import org.junit.Assume;

/**
 * Switch of the end-to-end pm evaluation, which asks real models: on with
 * <code>-Dtl.ai.eval.e2e=true</code>, skipped without.
 */
public class EvalE2e {

	/** The switch. */
	public static final String ENABLED_PROPERTY = "tl.ai.eval.e2e";

	/** Whether the switch is on. */
	public static boolean enabled() {
		return Boolean.getBoolean(ENABLED_PROPERTY);
	}

	/** Skips the test when the switch is off. */
	public static void assumeEnabled() {
		Assume.assumeTrue("the pm evaluation is off, enable with -D" + ENABLED_PROPERTY + "=true", enabled());
	}

	/** The key of the real arms' provider, from the environment or a system property, or {@code null}. */
	public static String apiKey() {
		for (String name : new String[] { "ANTHROPIC_API_KEY", "tl_anthropic_api_key" }) {
			String value = System.getenv(name);
			if (value == null || value.isBlank()) {
				value = System.getProperty(name);
			}
			if (value != null && !value.isBlank()) {
				return value;
			}
		}
		return null;
	}
}
