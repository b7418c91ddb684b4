/*
 * Stand-in for the host framework's plain instantiation context.
 */
package com.cyrarix.basic.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.Logger;

/**
 * Creates instances through the {@code (InstantiationContext, Config)} constructor of the
 * configured class (or its no-argument constructor). Errors either fail at once or are logged.
 */
public class SimpleInstantiationContext implements InstantiationContext {

	/** A context whose {@link #error(String, Throwable)} throws a {@link ConfigurationError}. */
	public static final InstantiationContext CREATE_ALWAYS_FAIL_IMMEDIATELY = new SimpleInstantiationContext(true);

	private final boolean _failImmediately;

	/**
	 * @param failImmediately whether an error throws a {@link ConfigurationError}; else it is
	 *        logged and the creation goes on.
	 */
	public SimpleInstantiationContext(boolean failImmediately) {
		_failImmediately = failImmediately;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getInstance(PolymorphicConfiguration<T> config) {
		if (config == null) {
			return null;
		}
		Class<?> type = config.getImplementationClass();
		if (type == null || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			throw new ConfigurationError("Cannot instantiate " + (type == null ? "no class" : type.getName())
				+ " for " + config.descriptor().getConfigurationInterface().getName());
		}
		try {
			Constructor<?> constructor = constructor(type, config);
			constructor.setAccessible(true);
			Object result = constructor.getParameterCount() == 2 ? constructor.newInstance(this, config)
				: constructor.getParameterCount() == 1 ? constructor.newInstance(config) : constructor.newInstance();
			return (T) result;
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new ConfigurationError("Creating " + type.getName() + " failed: " + cause.getMessage(), cause);
		} catch (ReflectiveOperationException ex) {
			throw new ConfigurationError("Cannot instantiate " + type.getName() + ": " + ex, ex);
		}
	}

	private static Constructor<?> constructor(Class<?> type, Object config) throws NoSuchMethodException {
		Constructor<?> noArgs = null;
		Constructor<?> configOnly = null;
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 2 && parameters[0] == InstantiationContext.class
				&& parameters[1].isInstance(config)) {
				return constructor;
			}
			if (parameters.length == 1 && parameters[0].isInstance(config)) {
				configOnly = constructor;
			}
			if (parameters.length == 0) {
				noArgs = constructor;
			}
		}
		if (configOnly != null) {
			return configOnly;
		}
		if (noArgs != null) {
			return noArgs;
		}
		throw new NoSuchMethodException(type.getName() + " has no constructor (InstantiationContext, "
			+ config.getClass().getInterfaces()[0].getName() + ")");
	}

	@Override
	public void error(String message) {
		error(message, null);
	}

	@Override
	public void error(String message, Throwable cause) {
		if (_failImmediately) {
			throw new ConfigurationError(message, cause);
		}
		Logger.error(message, cause, SimpleInstantiationContext.class);
	}
}
