/*
 * Stand-in for the host framework's runtime module: a started or stopped service.
 */
package com.cyrarix.basic.module;

import java.util.ArrayList;
import java.util.List;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.SimpleInstantiationContext;

/**
 * A module holds the single instance of a service class while it is started. The service is
 * created from its configuration in the {@link ApplicationConfig} and started with
 * {@link ManagedClass#startUp()}. Modules are started and stopped through {@link ModuleUtil}.
 */
public abstract class BasicRuntimeModule<M> {

	/** Errors of a service's creation and later use are logged. */
	private static final InstantiationContext CONTEXT = new SimpleInstantiationContext(false);

	private volatile M _instance;

	private volatile boolean _active;

	protected BasicRuntimeModule() {
	}

	/** The service class. */
	public abstract Class<M> getImplementation();

	/** Whether the service is started. */
	public boolean isActive() {
		return _active;
	}

	/** The started service. */
	public M getImplementationInstance() {
		M result = _instance;
		if (result == null) {
			throw new IllegalStateException("Service not started: " + getImplementation().getName());
		}
		return result;
	}

	/** The modules that must be started before this one, from {@link ServiceDependencies}. */
	public List<BasicRuntimeModule<?>> getDependencies() {
		List<BasicRuntimeModule<?>> result = new ArrayList<>();
		ServiceDependencies dependencies = getImplementation().getAnnotation(ServiceDependencies.class);
		if (dependencies != null) {
			for (Class<? extends BasicRuntimeModule<?>> module : dependencies.value()) {
				result.add(ModuleUtil.module(module));
			}
		}
		return result;
	}

	/** Creates the service from its current configuration and starts it. */
	protected void start() {
		PolymorphicConfiguration<?> config;
		try {
			config = ApplicationConfig.getInstance().getServiceConfiguration(getImplementation());
		} catch (ConfigurationException ex) {
			throw new ConfigurationError("Invalid configuration of " + getImplementation().getName() + ": "
				+ ex.getMessage(), ex);
		}
		M instance = getImplementation().cast(CONTEXT.getInstance(config));
		_instance = instance;
		try {
			if (instance instanceof ManagedClass) {
				((ManagedClass) instance).startUp();
			}
		} catch (RuntimeException | Error ex) {
			_instance = null;
			throw ex;
		}
		_active = true;
	}

	/** Stops the service and drops it. */
	protected void stop() {
		M instance = _instance;
		_active = false;
		try {
			if (instance instanceof ManagedClass) {
				((ManagedClass) instance).shutDown();
			}
		} finally {
			_instance = null;
		}
	}

	@Override
	public String toString() {
		return getImplementation().getName();
	}
}
