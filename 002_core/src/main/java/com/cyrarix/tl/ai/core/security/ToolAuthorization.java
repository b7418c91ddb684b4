package com.cyrarix.tl.ai.core.security;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

/**
 * Which tools one run may call: the role policy of the {@link EffectiveToolAccess} and the model
 * types the tools declare ({@link DeclaredTypeAccess}).
 */
public final class ToolAuthorization {

	/**
	 * How a tool is identified for the policy.
	 */
	@FunctionalInterface
	public interface Identities {

		/** By the name and group the tool declares. */
		Identities DECLARED_ONLY = tool -> new ToolIdentity(tool.name(), tool.name(), tool.group());

		/**
		 * By the qualified name under which the tool registry holds the tool, else as
		 * {@link #DECLARED_ONLY}.
		 */
		Identities REGISTERED = tool -> {
			if (ToolRegistryService.Module.INSTANCE.isActive()) {
				ToolRegistryService registry = ToolRegistryService.getInstance();
				for (String providerName : registry.getToolNames()) {
					if (registry.getTool(providerName) == tool) {
						return new ToolIdentity(registry.getConfigName(providerName), tool.name(), tool.group());
					}
				}
			}
			return DECLARED_ONLY.identify(tool);
		};

		/** The identity of the tool. */
		ToolIdentity identify(Tool tool);
	}

	private final EffectiveToolAccess _access;

	private final DeclaredTypeAccess _types;

	/** Creates the authorization of a run. */
	public ToolAuthorization(EffectiveToolAccess access, DeclaredTypeAccess types) {
		_access = access;
		_types = types;
	}

	/**
	 * The authorization of a run of the given account, under the policy of the
	 * {@link AiToolAccessService}.
	 *
	 * @param account
	 *        The account the run acts for.
	 * @param background
	 *        Whether nobody watches the run.
	 * @param security
	 *        The model rights of the account.
	 */
	public static ToolAuthorization forRun(Person account, boolean background, ModelSecurity security) {
		EffectiveToolAccess access = new EffectiveToolAccess(AiToolAccessService.roleToolAccess(),
			AiToolAccessService.roleNames(account), AiToolAccessService.isAdmin(account), background,
			Identities.REGISTERED);
		return new ToolAuthorization(access, new DeclaredTypeAccess(security));
	}

	/** The tool access of the run. */
	public EffectiveToolAccess access() {
		return _access;
	}

	/** Whether the run may call the tool. */
	public boolean permits(Tool tool) {
		return denialReason(tool) == null;
	}

	/**
	 * Why the run may not call the tool, or <code>null</code> if it may.
	 */
	public String denialReason(Tool tool) {
		ToolAccessExplanation explanation = _access.explain(tool);
		if (!explanation.allowed()) {
			return "Tool '" + _access.qualifiedName(tool) + "': " + explanation.message();
		}
		return _types.denialReason(tool);
	}

	/**
	 * Why the run may not use the capability for the given operation, or <code>null</code> if it
	 * may.
	 */
	public String capabilityDenialReason(String capability, String operation) {
		ToolAccessExplanation explanation = _access.explainCapability(capability);
		return explanation.allowed() ? null : "You may not " + operation + ": " + explanation.message();
	}

}
