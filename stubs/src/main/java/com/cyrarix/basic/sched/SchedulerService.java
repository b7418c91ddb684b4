/*
 * Stand-in for the host framework's scheduler: a service with a pool of threads for timed tasks.
 */
package com.cyrarix.basic.sched;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * Runs tasks at given times.
 */
public class SchedulerService extends ConfiguredManagedClass<SchedulerService.Config<?>> {

	/** Configuration of the {@link SchedulerService}. */
	public interface Config<I extends SchedulerService> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link SchedulerService}. */
	public static final class Module extends TypedRuntimeModule<SchedulerService> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<SchedulerService> getImplementation() {
			return SchedulerService.class;
		}
	}

	private ScheduledExecutorService _executor;

	/** Creates the service from its configuration. */
	public SchedulerService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		_executor = Executors.newScheduledThreadPool(1);
	}

	@Override
	protected void shutDown() {
		_executor.shutdownNow();
		super.shutDown();
	}

	/** The executor of the scheduled tasks. */
	public ScheduledExecutorService getExecutor() {
		return _executor;
	}
}
