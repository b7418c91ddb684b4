/*
 * Stand-in for the host framework's description of a config interface.
 */
package com.cyrarix.basic.config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The properties of a config interface, found from its getters (including those of its
 * super-interfaces).
 */
public final class ConfigurationDescriptor {

	private static final Map<Class<?>, ConfigurationDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();

	private final Class<?> _interface;

	/** Properties by name, sorted by name. */
	private final Map<String, PropertyDescriptor> _properties = new TreeMap<>();

	/** Getter and setter names to their property. */
	private final Map<String, PropertyDescriptor> _byMethod = new LinkedHashMap<>();

	private ConfigurationDescriptor(Class<?> configInterface) {
		_interface = configInterface;
	}

	/** The descriptor of the given config interface. */
	static ConfigurationDescriptor of(Class<?> configInterface) {
		ConfigurationDescriptor result = DESCRIPTORS.get(configInterface);
		if (result == null) {
			if (!configInterface.isInterface() || !ConfigurationItem.class.isAssignableFrom(configInterface)) {
				throw new IllegalArgumentException("Not a config interface: " + configInterface.getName());
			}
			result = new ConfigurationDescriptor(configInterface);
			result.init();
			ConfigurationDescriptor clash = DESCRIPTORS.putIfAbsent(configInterface, result);
			if (clash != null) {
				result = clash;
			}
		}
		return result;
	}

	private void init() {
		// The getters of the most specific interface come first, so that their annotations win.
		Map<String, List<Method>> getters = new LinkedHashMap<>();
		for (Class<?> type : hierarchy(_interface)) {
			for (Method method : type.getDeclaredMethods()) {
				if (isGetter(method)) {
					getters.computeIfAbsent(method.getName(), x -> new ArrayList<>()).add(method);
				}
			}
		}
		for (List<Method> declarations : getters.values()) {
			PropertyDescriptor property = new PropertyDescriptor(this, declarations);
			PropertyDescriptor clash = _properties.putIfAbsent(property.getPropertyName(), property);
			if (clash != null) {
				property = clash;
			}
			_byMethod.put(declarations.get(0).getName(), property);
			_byMethod.put("set" + stripPrefix(declarations.get(0).getName()), property);
		}
	}

	/** The interface and all its super-interfaces, the interface first, breadth first. */
	static Collection<Class<?>> hierarchy(Class<?> type) {
		Set<Class<?>> result = new LinkedHashSet<>();
		Deque<Class<?>> todo = new ArrayDeque<>();
		todo.add(type);
		while (!todo.isEmpty()) {
			Class<?> next = todo.poll();
			if (result.add(next)) {
				Collections.addAll(todo, next.getInterfaces());
			}
		}
		return result;
	}

	private static boolean isGetter(Method method) {
		if (Modifier.isStatic(method.getModifiers()) || method.isDefault() || method.getParameterCount() != 0
			|| method.getReturnType() == void.class || method.getDeclaringClass() == ConfigurationItem.class) {
			return false;
		}
		String name = method.getName();
		return name.startsWith("get") || name.startsWith("is") || name.startsWith("has");
	}

	static String stripPrefix(String getter) {
		return getter.substring(getter.startsWith("is") ? 2 : 3);
	}

	/** The property that a getter or setter of the interface reads or writes, or <code>null</code>. */
	PropertyDescriptor propertyOf(Method method) {
		return _byMethod.get(method.getName());
	}

	/** The config interface described. */
	public Class<?> getConfigurationInterface() {
		return _interface;
	}

	/** All properties, sorted by name. */
	public Collection<PropertyDescriptor> getProperties() {
		return Collections.unmodifiableCollection(_properties.values());
	}

	/** The property of the given name, or <code>null</code>. */
	public PropertyDescriptor getProperty(String name) {
		return _properties.get(name);
	}

	/** The descriptors of the direct super-interfaces that are config interfaces. */
	public List<ConfigurationDescriptor> getSuperDescriptors() {
		List<ConfigurationDescriptor> result = new ArrayList<>();
		for (Class<?> superInterface : _interface.getInterfaces()) {
			if (ConfigurationItem.class.isAssignableFrom(superInterface)) {
				result.add(of(superInterface));
			}
		}
		return result;
	}

	/**
	 * Whether no instance can be created from an item of this interface alone: it configures a
	 * class, but its type argument names no concrete one.
	 */
	public boolean isAbstract() {
		if (!PolymorphicConfiguration.class.isAssignableFrom(_interface)) {
			return false;
		}
		Class<?> implementation = Types.implementationClass(_interface);
		return implementation.isInterface() || Modifier.isAbstract(implementation.getModifiers());
	}

	@Override
	public String toString() {
		return "descriptor of " + _interface.getName();
	}
}
