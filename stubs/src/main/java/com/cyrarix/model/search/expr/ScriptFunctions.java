/*
 * Stand-in for the host framework's registration of the application's script function classes:
 * a service whose configuration lists the classes, for example in a layer
 *   <config service-class="com.cyrarix.model.search.expr.ScriptFunctions">
 *     <instance class="com.cyrarix.model.search.expr.ScriptFunctions">
 *       <function-classes><function-class name="com.example.MyScriptFunctions"/></function-classes>
 *     </instance>
 *   </config>
 * Each layer adds its own entries.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the public static methods of the configured classes callable from scripts by their
 * method names, while the service runs.
 */
public class ScriptFunctions extends ConfiguredManagedClass<ScriptFunctions.Config<?>> {

	/** Configuration of the {@link ScriptFunctions}. */
	public interface Config<I extends ScriptFunctions> extends ConfiguredManagedClass.Config<I> {

		/** The function classes. */
		@Name("function-classes")
		@EntryTag("function-class")
		List<FunctionClass> getFunctionClasses();
	}

	/** One function class. */
	public interface FunctionClass extends ConfigurationItem {

		/** The qualified name of the class. */
		@Name("name")
		@Mandatory
		String getName();
	}

	private static final List<Class<?>> CLASSES = new CopyOnWriteArrayList<>();

	private final List<Class<?>> _registered = new ArrayList<>();

	/** Creates the service from its configuration. */
	public ScriptFunctions(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		for (FunctionClass entry : getConfig().getFunctionClasses()) {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class<?> functions = Class.forName(entry.getName(), true,
					loader != null ? loader : ScriptFunctions.class.getClassLoader());
				if (!CLASSES.contains(functions)) {
					CLASSES.add(functions);
					_registered.add(functions);
				}
			} catch (ClassNotFoundException ex) {
				throw new IllegalArgumentException("No script function class " + entry.getName(), ex);
			}
		}
	}

	@Override
	protected void shutDown() {
		CLASSES.removeAll(_registered);
		_registered.clear();
		super.shutDown();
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
