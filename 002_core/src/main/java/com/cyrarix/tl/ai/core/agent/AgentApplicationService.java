package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.order.DisplayOrder;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.tl.ai.core.agent.environment.EnvironmentConfig;
import com.cyrarix.tl.ai.core.tools.model.ObjectIdConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ManagedClass} for configured application specific knowledge for the AI tools.
 *
 * @see AgentApplicationService#getInstance()
 */
@Label("Agent application knowledge")
@ServiceDependencies({})
public class AgentApplicationService extends ConfiguredManagedClass<AgentApplicationService.Config<?>> {

	// Volatile so that readers in other threads see the published instance and its contributor
	// list without locking.
	private static volatile AgentApplicationService _instance;

	// Kept so startUp can instantiate contributor configurations after construction.
	private final InstantiationContext _context;

	// Starts as an empty immutable list, so callers never see null before startUp.
	private List<SystemPromptContributor> _promptContributors = List.of();

	/**
	 * Create a {@link AgentApplicationService} from configuration.
	 *
	 * @param context
	 *        The instantiation context
	 * @param config
	 *        The service configuration.
	 */
	@CalledByReflection
	public AgentApplicationService(InstantiationContext context, AgentApplicationService.Config<?> config) {
		super(context, config);
		_context = context;
	}

	/**
	 * The invoked {@link AgentApplicationService} instance.
	 */
	public static AgentApplicationService getInstance() {
		return _instance;
	}

	/**
	 * Whether the {@link AgentApplicationService} is currently running.
	 */
	public static boolean isRunning() {
		// True only between the end of startUp and the start of shutDown.
		return _instance != null;
	}

	@Override
	protected void startUp() {
		super.startUp();

		// Contributor configurations that produce null are skipped, so the result list never
		// contains null.
		List<SystemPromptContributor> instances = new ArrayList<>();
		for (PolymorphicConfiguration<? extends SystemPromptContributor> contributor : getConfig().getPromptContributors()) {
			SystemPromptContributor instance = _context.getInstance(contributor);
			if (instance != null) {
				instances.add(instance);
			}
		}
		// Copied into an immutable list before publishing, so callers cannot modify the shared
		// list.
		_promptContributors = List.copyOf(instances);
		// Published last, so any thread that sees the instance also sees the fully built
		// contributor list.
		_instance = this;
	}

	@Override
	protected void shutDown() {
		try {
			// Cleared inside try so the superclass shutdown still runs if this step throws.
			_instance = null;
		} finally {
			super.shutDown();
		}
	}

	/**
	 * All {@link SystemPromptContributor}s.
	 */
	public List<SystemPromptContributor> getPromptContributors() {
		return _promptContributors;
	}

	/**
	 * The environment model template for the AI context.
	 */
	public ResKey getEnvironmentTemplate() {
		// The environment section is optional; both environment getters return null when it is
		// absent.
		EnvironmentConfig environment = getConfig().getEnvironment();
		return environment == null ? null : environment.getTemplate();
	}

	/**
	 * The environment model application name.
	 */
	public ResKey getApplicationName() {
		EnvironmentConfig environment = getConfig().getEnvironment();
		return environment == null ? null : environment.getApplication();
	}

	/**
	 * The typed ids for the environment model.
	 */
	public ObjectIdConfig getObjectIds() {
		return getConfig().getObjectIds();
	}

	/**
	 * All {@link SystemPromptContributor} with the invoked {@link AgentApplicationService} instance.
	 */
	public static List<SystemPromptContributor> promptContributors() {
		// Read into a local once so a concurrent shutDown between the null check and the call
		// cannot cause a NullPointerException.
		AgentApplicationService service = _instance;
		return service == null ? List.of() : service.getPromptContributors();
	}

	/**
	 * Configuration for the {@link AgentApplicationService} singleton.
	 */
	@DisplayOrder({ Config.PROMPT_CONTRIBUTORS, Config.ENVIRONMENT, Config.OBJECT_IDS })
	public interface Config<I extends AgentApplicationService> extends ConfiguredManagedClass.Config<I> {

		/**
		 * Configuration of {@link #getPromptContributors()}.
		 */
		String PROMPT_CONTRIBUTORS = "prompt-contributors";

		/**
		 * Configuration of {@link #getEnvironment()}.
		 */
		String ENVIRONMENT = "environment";

		/**
		 * Configuration of {@link #getObjectIds()}.
		 */
		String OBJECT_IDS = "object-ids";

		/**
		 * Configuration for {@link SystemPromptContributor}.
		 * <p>
		 * Each contributor contributes additional system prompts to the user prompts.
		 * </p>
		 */
		@Name(PROMPT_CONTRIBUTORS)
		@EntryTag("contributor")
		List<PolymorphicConfiguration<? extends SystemPromptContributor>> getPromptContributors();

		/**
		 * Configuration for the {@link EnvironmentConfig}.
		 */
		@Name(ENVIRONMENT)
		EnvironmentConfig getEnvironment();

		/**
		 * Configuration for the {@link ObjectIdConfig}.
		 */
		@Name(OBJECT_IDS)
		ObjectIdConfig getObjectIds();

	}

	// Runtime module that exposes AgentApplicationService to the service framework.
	public static final class Module extends TypedRuntimeModule<AgentApplicationService> {

		/** Singleton {@link Module} instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton constructor.
		}

		@Override
		public Class<AgentApplicationService> getImplementation() {
			return AgentApplicationService.class;
		}

	}

}
