/*
 * Stand-in part of the host framework's TL-Script: the registry of the application's script
 * function classes, filled from the configuration (see ScriptFunctionsService).
 */
package com.cyrarix.model.search.expr;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classes whose public static methods scripts call by their method names.
 */
public final class ScriptFunctions {

	private static final List<Class<?>> CLASSES = new CopyOnWriteArrayList<>();

	private ScriptFunctions() {
	}

	/** Makes the public static methods of the class callable by their names. */
	public static void register(Class<?> functions) {
		if (!CLASSES.contains(functions)) {
			CLASSES.add(functions);
		}
	}

	/** Withdraws a class registered before. */
	public static void unregister(Class<?> functions) {
		CLASSES.remove(functions);
	}

	/** The public static method with the name and number of parameters, or {@code null}. */
	static Method find(String name, int argCount) {
		Method result = null;
		for (Class<?> functions : CLASSES) {
			for (Method method : functions.getMethods()) {
				if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
					&& method.getParameterCount() >= argCount) {
					if (method.getParameterCount() == argCount) {
						return method;
					}
					result = method;
				}
			}
		}
		return result;
	}
}
