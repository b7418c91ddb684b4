package com.cyrarix.tl.ai.core.security;

/**
 * A rule of the tool access that decided or could have decided about a tool.
 *
 * @param kind
 *        What sort of rule it is.
 * @param role
 *        The role whose grant or deny it is, <code>null</code> for other rules.
 * @param subject
 *        The tool or group the rule names, <code>null</code> for the administrator bypass.
 */
public record ToolAccessRule(Kind kind, String role, String subject) {

	/** The sorts of rules. */
	public enum Kind {
		/** A group every run may use. */
		IMPLICIT_BASELINE,
		/** A grant of the configured baseline, for everybody. */
		BASELINE,
		/** A grant of a role. */
		ROLE_GRANT,
		/** A deny of a role. */
		ROLE_DENY,
		/** Nothing grants the tool. */
		NOT_GRANTED,
		/** The administrator may use everything. */
		ADMIN_BYPASS,
		/** The tool is not allowed in a run that nobody watches. */
		BACKGROUND_CEILING;
	}

	/** The administrator's bypass of the policy. */
	public static ToolAccessRule adminBypass() {
		return new ToolAccessRule(Kind.ADMIN_BYPASS, null, null);
	}

	/** The limit of unattended runs, for a tool of the given group (<code>null</code> if none). */
	public static ToolAccessRule backgroundCeiling(String group) {
		return new ToolAccessRule(Kind.BACKGROUND_CEILING, null, group);
	}

	/** The group that every run may use. */
	public static ToolAccessRule implicitBaseline(String group) {
		return new ToolAccessRule(Kind.IMPLICIT_BASELINE, null, group);
	}

	/** A baseline grant of the given tool or group. */
	public static ToolAccessRule baseline(String subject) {
		return new ToolAccessRule(Kind.BASELINE, null, subject);
	}

	/** A grant of the role. */
	public static ToolAccessRule roleGrant(String role, String subject) {
		return new ToolAccessRule(Kind.ROLE_GRANT, role, subject);
	}

	/** A deny of the role. */
	public static ToolAccessRule roleDeny(String role, String subject) {
		return new ToolAccessRule(Kind.ROLE_DENY, role, subject);
	}

	/** No rule grants the tool or group. */
	public static ToolAccessRule notGranted(String subject) {
		return new ToolAccessRule(Kind.NOT_GRANTED, null, subject);
	}

	/** The rule as a phrase for a message. */
	public String describe() {
		return switch (kind) {
			case IMPLICIT_BASELINE -> "the group '" + subject + "' is available to every run";
			case BASELINE -> "'" + subject + "' is granted to everybody";
			case ROLE_GRANT -> "'" + subject + "' is granted to your role '" + role + "'";
			case ROLE_DENY -> "'" + subject + "' is explicitly denied to your role '" + role + "'";
			case NOT_GRANTED -> "'" + subject + "' is granted by none of your roles";
			case ADMIN_BYPASS -> "administrators may use every tool";
			case BACKGROUND_CEILING -> (subject == null ? "this tool" : "the group '" + subject + "'")
				+ " is not allowed in a run that nobody watches";
		};
	}

}
