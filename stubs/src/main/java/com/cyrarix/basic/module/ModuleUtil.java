/*
 * Stand-in for the host framework's starting, stopping and restarting of runtime modules.
 */
package com.cyrarix.basic.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.Logger;

/**
 * Starts modules after their dependencies, stops them before, and restarts a module together with
 * the started modules that depend on it.
 */
public final class ModuleUtil {

	/** The singleton. */
	public static final ModuleUtil INSTANCE = new ModuleUtil();

	/** Modules of service classes that declare no module class of their own. */
	private static final Map<Class<?>, BasicRuntimeModule<?>> PLAIN_MODULES = new ConcurrentHashMap<>();

	/** The started modules, in the order they were started. */
	private final List<BasicRuntimeModule<?>> _started = new ArrayList<>();

	private final Set<BasicRuntimeModule<?>> _starting = new HashSet<>();

	private ModuleUtil() {
	}

	/** Starts the module, after the modules it depends on. */
	public synchronized void startUp(BasicRuntimeModule<?> module) {
		if (module.isActive()) {
			return;
		}
		if (!_starting.add(module)) {
			throw new ConfigurationError("Cyclic service dependencies at " + module);
		}
		try {
			for (BasicRuntimeModule<?> dependency : module.getDependencies()) {
				startUp(dependency);
			}
			module.start();
			_started.add(module);
			Logger.info("Started " + module + ".", ModuleUtil.class);
		} finally {
			_starting.remove(module);
		}
	}

	/** Stops the module, after the started modules that depend on it. */
	public synchronized void shutDown(BasicRuntimeModule<?> module) {
		List<BasicRuntimeModule<?>> stopping = dependants(module);
		Collections.reverse(stopping);
		for (BasicRuntimeModule<?> next : stopping) {
			stop(next);
		}
	}

	/** Stops all started modules, the last started first. */
	public synchronized void shutDownAll() {
		List<BasicRuntimeModule<?>> stopping = new ArrayList<>(_started);
		Collections.reverse(stopping);
		for (BasicRuntimeModule<?> module : stopping) {
			stop(module);
		}
	}

	private void stop(BasicRuntimeModule<?> module) {
		_started.remove(module);
		if (!module.isActive()) {
			return;
		}
		try {
			module.stop();
			Logger.info("Stopped " + module + ".", ModuleUtil.class);
		} catch (RuntimeException ex) {
			Logger.error("Stopping " + module + " failed: " + ex.getMessage(), ex, ModuleUtil.class);
		}
	}

	/**
	 * Stops the module and the started modules that depend on it, runs the given job (if any) and
	 * starts them again from the current configuration.
	 */
	public synchronized void restart(BasicRuntimeModule<?> module, Runnable whileStopped) throws RestartException {
		List<BasicRuntimeModule<?>> modules = dependants(module);
		shutDown(module);
		try {
			if (whileStopped != null) {
				whileStopped.run();
			}
			for (BasicRuntimeModule<?> next : modules) {
				startUp(next);
			}
		} catch (RuntimeException | LinkageError ex) {
			throw new RestartException("Restart of " + module + " failed: " + ex.getMessage(), ex);
		}
	}

	/** The module and the started modules that depend on it, in start order. */
	private List<BasicRuntimeModule<?>> dependants(BasicRuntimeModule<?> module) {
		List<BasicRuntimeModule<?>> result = new ArrayList<>();
		result.add(module);
		for (BasicRuntimeModule<?> started : _started) {
			if (started != module && dependsOnAny(started, result)) {
				result.add(started);
			}
		}
		return result;
	}

	private static boolean dependsOnAny(BasicRuntimeModule<?> module, List<BasicRuntimeModule<?>> modules) {
		for (BasicRuntimeModule<?> dependency : module.getDependencies()) {
			if (modules.contains(dependency)) {
				return true;
			}
		}
		return false;
	}

	/** The started modules, in start order. */
	public synchronized List<BasicRuntimeModule<?>> getStarted() {
		return new ArrayList<>(_started);
	}

	/** The singleton of a module class: its static {@code INSTANCE} field. */
	public static BasicRuntimeModule<?> module(Class<?> moduleClass) {
		try {
			java.lang.reflect.Field field = moduleClass.getDeclaredField("INSTANCE");
			field.setAccessible(true);
			return (BasicRuntimeModule<?>) field.get(null);
		} catch (ReflectiveOperationException ex) {
			throw new ConfigurationError("Module class without INSTANCE: " + moduleClass.getName(), ex);
		}
	}

	/**
	 * The module of a service class: its nested {@code Module} class's {@code INSTANCE}, or a plain
	 * module for a service class without one.
	 */
	public static BasicRuntimeModule<?> moduleFor(Class<?> serviceClass) {
		for (Class<?> nested : serviceClass.getDeclaredClasses()) {
			if (BasicRuntimeModule.class.isAssignableFrom(nested)) {
				BasicRuntimeModule<?> result = module(nested);
				if (result.getImplementation() == serviceClass) {
					return result;
				}
			}
		}
		return PLAIN_MODULES.computeIfAbsent(serviceClass, PlainModule::new);
	}

	/** The module of a service class without a module class of its own. */
	private static final class PlainModule<M> extends TypedRuntimeModule<M> {

		private final Class<M> _implementation;

		PlainModule(Class<M> implementation) {
			_implementation = implementation;
		}

		@Override
		public Class<M> getImplementation() {
			return _implementation;
		}
	}
}
