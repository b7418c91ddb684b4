/*
 * Stand-in part of the host framework's TL-Script: a call of a static method of a registered
 * script function class.
 */
package com.cyrarix.model.search.expr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Calls a public static method of a class registered in {@link ScriptFunctions}.
 */
final class JavaCall extends GenericMethod {

	private final Method _method;

	JavaCall(String name, List<SearchExpression> args, Method method) {
		super(name, args);
		_method = method;
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		Class<?>[] types = _method.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			values[i] = convert(optArg(i, env), types[i]);
		}
		try {
			return _method.invoke(null, values);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			throw new ScriptError(getName() + "() failed: " + cause.getMessage(), cause);
		} catch (IllegalAccessException | IllegalArgumentException ex) {
			throw new ScriptError(getName() + "() cannot be called with these arguments: " + ex.getMessage(), ex);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value instanceof Number number) {
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			}
			if (type == long.class || type == Long.class) {
				return number.longValue();
			}
			if (type == double.class || type == Double.class) {
				return number.doubleValue();
			}
		}
		if (Collection.class.isAssignableFrom(type) && !(value instanceof Collection) && value != null) {
			return Values.asList(value);
		}
		if (type == String.class && value != null && !(value instanceof String)) {
			return Values.asString(value);
		}
		if (type == boolean.class && value == null) {
			return Boolean.FALSE;
		}
		return value;
	}
}
