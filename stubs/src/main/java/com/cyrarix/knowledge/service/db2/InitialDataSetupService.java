/*
 * Stand-in for the host framework's service of the set-up of the initial data (none in the stand-in).
 */
package com.cyrarix.knowledge.service.db2;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * A service that other services depend on.
 */
public class InitialDataSetupService extends ConfiguredManagedClass<InitialDataSetupService.Config<?>> {

	/** Configuration of the {@link InitialDataSetupService}. */
	public interface Config<I extends InitialDataSetupService> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link InitialDataSetupService}. */
	public static final class Module extends TypedRuntimeModule<InitialDataSetupService> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<InitialDataSetupService> getImplementation() {
			return InitialDataSetupService.class;
		}
	}

	/** Creates the service from its configuration. */
	public InitialDataSetupService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}
}
