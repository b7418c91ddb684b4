package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

/**
 * A tool as the access policy names it.
 *
 * @param qualifiedName
 *        The qualified name (<code>factory.tool</code>), or the declared name of a tool that is not
 *        registered.
 * @param name
 *        The name the tool declares.
 * @param declaredGroup
 *        The group the tool declares, <code>null</code> when it declares none.
 */
public record ToolIdentity(String qualifiedName, String name, String declaredGroup) {

	/**
	 * The identity of a tool known only by name.
	 *
	 * <p>
	 * The part after the first dot is taken as the declared name.
	 * </p>
	 */
	public static ToolIdentity of(String qualifiedName) {
		int dot = qualifiedName.indexOf('.');
		return new ToolIdentity(qualifiedName, dot < 0 ? qualifiedName : qualifiedName.substring(dot + 1), null);
	}

	/** The name the tool is shown with. */
	public String displayName() {
		return qualifiedName;
	}

	/**
	 * Whether a name given in the policy denotes this tool: its qualified name in either the
	 * configuration (<code>factory.tool</code>) or provider form (<code>factory__tool</code>), or the
	 * name the tool declares. A tool known only by its declared name is also denoted by a qualified
	 * name whose tool part is that name.
	 */
	public boolean isNamed(String policyName) {
		if (policyName == null || policyName.isBlank()) {
			return false;
		}
		String given = policyName.trim();
		if (given.equals(qualifiedName) || given.equals(name)) {
			return true;
		}
		return ToolRegistryService.toProviderName(given).equals(ToolRegistryService.toProviderName(qualifiedName))
			|| (qualifiedName.equals(name) && of(given).name().equals(name));
	}

}
