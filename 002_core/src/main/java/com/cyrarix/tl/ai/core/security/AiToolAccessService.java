package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.ItemDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.tool.boundsec.wrap.BoundedRole;

import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the {@link ToolAccessPolicy} of the application: which roles may call which tools and use
 * which agents, models and MCP servers. The security contexts of the runs check model access rights,
 * which the {@link SecurityConfigurationService} holds.
 */
@ServiceDependencies({ SecurityConfigurationService.Module.class })
public class AiToolAccessService extends ConfiguredManagedClass<AiToolAccessService.Config<?>> {

	/** Configuration of the {@link AiToolAccessService}. */
	public interface Config<I extends AiToolAccessService> extends ConfiguredManagedClass.Config<I> {

		/** The policy. */
		@Name("tool-access")
		@ItemDefault
		ToolAccessPolicy getToolAccess();
	}

	/** The module of the {@link AiToolAccessService}. */
	public static final class Module extends TypedRuntimeModule<AiToolAccessService> {

		/** Singleton {@link AiToolAccessService.Module} instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton constructor.
		}

		@Override
		public Class<AiToolAccessService> getImplementation() {
			return AiToolAccessService.class;
		}
	}

	private RoleToolAccess _tools;

	/** Creates the service from its configuration. */
	public AiToolAccessService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		_tools = new RoleToolAccess(getConfig().getToolAccess());
	}

	/** The running service. */
	public static AiToolAccessService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/** The configured policy, or <code>null</code> when the service is not running. */
	public static ToolAccessPolicy policy() {
		return Module.INSTANCE.isActive() ? getInstance().getConfig().getToolAccess() : null;
	}

	/**
	 * The tool grants and denies; without a running service those of an empty policy, which grants
	 * nothing beyond the {@link RoleToolAccess#IMPLICIT_BASELINE}.
	 */
	public static RoleToolAccess roleToolAccess() {
		return Module.INSTANCE.isActive() ? getInstance()._tools
			: new RoleToolAccess(TypedConfiguration.newConfigItem(ToolAccessPolicy.class));
	}

	/** The names of the security roles the account holds. */
	public static Set<String> roleNames(Person account) {
		Set<String> result = new TreeSet<>();
		for (BoundedRole role : BoundedRole.getRoles(account)) {
			result.add(role.getName());
		}
		return result;
	}

	/** Whether the account is the administrator, who may use every tool. */
	public static boolean isAdmin(Person account) {
		return account != null && PersonManager.Module.INSTANCE.isActive()
			&& account.equals(PersonManager.getManager().getRoot());
	}

	/**
	 * Fails when the agent grants or denies of the policy name an agent that does not exist.
	 *
	 * @throws ConfigurationError
	 *         Naming the unknown agents.
	 */
	public void refuseUnknownAgents() {
		Set<String> unknown = new TreeSet<>(RoleAccessPolicy.agents(getConfig().getToolAccess()).mentionedNames());
		unknown.removeAll(AllAgentNames.existingAgentNames());
		if (!unknown.isEmpty()) {
			throw new ConfigurationError("The tool-access policy names agents that do not exist: "
				+ String.join(", ", unknown) + ". Correct the names in agent-access or create the agents.");
		}
	}

}
