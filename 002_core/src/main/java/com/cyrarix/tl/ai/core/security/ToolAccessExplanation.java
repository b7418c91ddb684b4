package com.cyrarix.tl.ai.core.security;

/**
 * Whether a tool or capability may be used, and the rule that decided it.
 *
 * @param allowed
 *        Whether it may be used.
 * @param decidedBy
 *        The deciding rule.
 * @param overridden
 *        The rule that would have decided the other way, <code>null</code> if none.
 */
public record ToolAccessExplanation(boolean allowed, ToolAccessRule decidedBy, ToolAccessRule overridden) {

	/** Allowed by the rule. */
	public static ToolAccessExplanation allowedBy(ToolAccessRule rule) {
		return allowedBy(rule, null);
	}

	/** Allowed by the rule in spite of the given denial (may be <code>null</code>). */
	public static ToolAccessExplanation allowedBy(ToolAccessRule rule, ToolAccessRule overriddenDenial) {
		return new ToolAccessExplanation(true, rule, overriddenDenial);
	}

	/** Denied by the rule. */
	public static ToolAccessExplanation deniedBy(ToolAccessRule rule) {
		return deniedBy(rule, null);
	}

	/** Denied by the rule in spite of the given grant (may be <code>null</code>). */
	public static ToolAccessExplanation deniedBy(ToolAccessRule rule, ToolAccessRule overridden) {
		return new ToolAccessExplanation(false, rule, overridden);
	}

	/** The explanation as a sentence for the model or the user. */
	public String message() {
		String why = decidedBy.describe();
		return allowed ? "Allowed: " + why + "." : "Permission denied: " + why + ". Do not retry.";
	}

}
