/*
 * Holds the resource keys for denial messages of agents, models and MCP servers, and picks one
 * from a denial's dimension and cause, filling in the denied name and, for a role denial, the
 * role. The fields are not assigned in this code: the static block hands the class to
 * initConstants, and the fill calls in denial depend on that having run when the class is
 * initialized.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.i18n.I18NConstantsBase;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.basic.util.ResKey1;
import com.cyrarix.basic.util.ResKey2;

/**
 * Resources for the access checks of agents, models and MCP servers.
 * 
 * <p>
 * The denial messages take the name of the denied agent, model or server and, where a role denies
 * it, the name of that role as parameters.
 * </p>
 */
public class I18NConstants extends I18NConstantsBase {

	/** No agent is available. */
	public static ResKey NO_AGENT_AVAILABLE;

	/**
	 * Filled with the agent name only; for the agent dimension it is the fallback for every cause
	 * that is neither an infrastructure agent nor a role deny.
	 */
	public static ResKey1 AGENT_NOT_GRANTED__AGENT;

	/**
	 * Takes two arguments in the order agent, then role.
	 */
	public static ResKey2 AGENT_DENIED_BY_ROLE__AGENT_ROLE;

	public static ResKey1 MODEL_NOT_GRANTED__MODEL;

	public static ResKey2 MODEL_DENIED_BY_ROLE__MODEL_ROLE;

	/**
	 * Chosen when the cause is AGENTS_OWN_DENIED for a model; the server counterpart is chosen for
	 * the same cause on an MCP server.
	 */
	public static ResKey1 MODEL_OF_THE_AGENT_DENIED__MODEL;

	public static ResKey1 SERVER_OF_THE_AGENT_DENIED__SERVER;

	public static ResKey1 AGENT_NOT_A_PERSONA__AGENT;

	public static ResKey1 UNKNOWN_AGENT__AGENT;

	/**
	 * Chosen when the cause is NOT_THE_AGENTS; the agent branch has no such message.
	 */
	public static ResKey1 MODEL_NOT_THE_AGENTS__MODEL;

	public static ResKey1 MCP_NOT_GRANTED__SERVER;

	public static ResKey2 MCP_DENIED_BY_ROLE__SERVER_ROLE;

	public static ResKey1 MCP_NOT_THE_AGENTS__SERVER;

	/** Builds the message explaining a denial, chosen by dimension and cause. */
	public static ResKey denial(RoleAccessPolicy.Dimension dimension, RoleAccessPolicy.Cause cause,
			String name, String role) {
		// Any dimension other than MODEL and MCP_SERVER goes to default and gets agent messages; a
		// null dimension makes the enum switch throw a NullPointerException.
		switch (dimension) {
			case MODEL:
				// Causes are tested in order and a null cause matches none, so it ends in the
				// not-granted message; for example, ROLE_DENY with name "m" and role "r" gives the
				// model role-deny key filled with "m" and "r".
				if (cause == RoleAccessPolicy.Cause.AGENTS_OWN_DENIED) {
					return MODEL_OF_THE_AGENT_DENIED__MODEL.fill(name);
				}
				if (cause == RoleAccessPolicy.Cause.ROLE_DENY) {
					return MODEL_DENIED_BY_ROLE__MODEL_ROLE.fill(name, role);
				}
				if (cause == RoleAccessPolicy.Cause.NOT_THE_AGENTS) {
					return MODEL_NOT_THE_AGENTS__MODEL.fill(name);
				}
				return MODEL_NOT_GRANTED__MODEL.fill(name);
			case MCP_SERVER:
				if (cause == RoleAccessPolicy.Cause.AGENTS_OWN_DENIED) {
					return SERVER_OF_THE_AGENT_DENIED__SERVER.fill(name);
				}
				if (cause == RoleAccessPolicy.Cause.ROLE_DENY) {
					return MCP_DENIED_BY_ROLE__SERVER_ROLE.fill(name, role);
				}
				if (cause == RoleAccessPolicy.Cause.NOT_THE_AGENTS) {
					return MCP_NOT_THE_AGENTS__SERVER.fill(name);
				}
				return MCP_NOT_GRANTED__SERVER.fill(name);
			default:
				// AGENTS_OWN_DENIED and NOT_THE_AGENTS are not told apart here and end in
				// AGENT_NOT_GRANTED; the role argument is only used by the ROLE_DENY branches.
				if (cause == RoleAccessPolicy.Cause.INFRASTRUCTURE_AGENT) {
					return AGENT_NOT_A_PERSONA__AGENT.fill(name);
				}
				if (cause == RoleAccessPolicy.Cause.ROLE_DENY) {
					return AGENT_DENIED_BY_ROLE__AGENT_ROLE.fill(name, role);
				}
				return AGENT_NOT_GRANTED__AGENT.fill(name);
		}
	}

	static {
		initConstants(I18NConstants.class);
	}

}
