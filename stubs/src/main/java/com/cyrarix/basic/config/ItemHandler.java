/*
 * Part of the typed-configuration stand-in: the invocation handler behind every config item.
 */
package com.cyrarix.basic.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.cyrarix.basic.ConfigurationError;

/**
 * Keeps the values of a config item by property name: getters read them (or the default), setters
 * and {@link ConfigurationItem#update(PropertyDescriptor, Object)} write them, default methods run
 * as written.
 */
final class ItemHandler implements InvocationHandler {

	private final ConfigurationDescriptor _descriptor;

	/** Values that were set. */
	private final Map<String, Object> _values = new HashMap<>();

	/** Defaults that were read, kept so that a list, a map or an item default stays the same object. */
	private final Map<String, Object> _defaults = new HashMap<>();

	ItemHandler(ConfigurationDescriptor descriptor) {
		_descriptor = descriptor;
	}

	/** A new item of the described interface. */
	static ConfigurationItem create(ConfigurationDescriptor descriptor) {
		Class<?> type = descriptor.getConfigurationInterface();
		return (ConfigurationItem) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			new ItemHandler(descriptor));
	}

	/** The handler of a config item. */
	static ItemHandler of(Object item) {
		return (ItemHandler) Proxy.getInvocationHandler(item);
	}

	ConfigurationDescriptor descriptor() {
		return _descriptor;
	}

	/** The value of the property: the set one, else its default. */
	synchronized Object get(PropertyDescriptor property) {
		String name = property.getPropertyName();
		if (_values.containsKey(name)) {
			return _values.get(name);
		}
		if (!_defaults.containsKey(name)) {
			_defaults.put(name, property.getDefaultValue());
		}
		return _defaults.get(name);
	}

	/** Whether the property was set. */
	synchronized boolean isSet(PropertyDescriptor property) {
		return _values.containsKey(property.getPropertyName());
	}

	synchronized void set(PropertyDescriptor property, Object value) {
		_values.put(property.getPropertyName(), value);
	}

	/** Forgets the value set for the property. */
	synchronized void reset(PropertyDescriptor property) {
		_values.remove(property.getPropertyName());
		_defaults.remove(property.getPropertyName());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
				case "equals":
					return proxy == args[0] || (args[0] != null && Proxy.isProxyClass(args[0].getClass())
						&& Proxy.getInvocationHandler(args[0]) instanceof ItemHandler && sameValues(of(args[0])));
				case "hashCode":
					return hash();
				case "toString":
					return TypedConfiguration.toString("config", (ConfigurationItem) proxy);
				default:
					throw new UnsupportedOperationException(method.toString());
			}
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		if (method.getDeclaringClass() == ConfigurationItem.class) {
			if (method.getName().equals("descriptor")) {
				return _descriptor;
			}
			PropertyDescriptor property = (PropertyDescriptor) args[0];
			set(property, Values.coerce(property, args[1]));
			return null;
		}
		PropertyDescriptor property = _descriptor.propertyOf(method);
		if (property == null) {
			throw new UnsupportedOperationException("Not a property of " + _descriptor + ": " + method);
		}
		if (args == null || args.length == 0) {
			Object value = get(property);
			if (value instanceof UnresolvedClass) {
				throw new ConfigurationError("Class not found: " + ((UnresolvedClass) value).name());
			}
			return value;
		}
		set(property, Values.coerce(property, args[0]));
		return null;
	}

	private boolean sameValues(ItemHandler other) {
		if (other._descriptor != _descriptor) {
			return false;
		}
		for (PropertyDescriptor property : _descriptor.getProperties()) {
			if (!Objects.deepEquals(get(property), other.get(property))) {
				return false;
			}
		}
		return true;
	}

	private int hash() {
		int result = _descriptor.hashCode();
		for (PropertyDescriptor property : _descriptor.getProperties()) {
			Object value = get(property);
			result = result * 31 + (value == null || value.getClass().isArray() ? 0 : value.hashCode());
		}
		return result;
	}

	/**
	 * The value of a class property whose class cannot be loaded: kept, so that the error is
	 * reported when the class is used and not when the configuration is read.
	 */
	record UnresolvedClass(String name) {

		@Override
		public String toString() {
			return name;
		}
	}
}
