/*
 * Part of the typed-configuration stand-in: reflection helpers over generic types.
 */
package com.cyrarix.basic.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;

/**
 * Reflection helpers of the typed configuration.
 */
final class Types {

	private Types() {
	}

	/** The erasure of a type: type variables and wildcards by their first bound. */
	static Class<?> raw(Type type) {
		if (type instanceof Class<?>) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		if (type instanceof WildcardType) {
			return raw(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable<?>) {
			return raw(((TypeVariable<?>) type).getBounds()[0]);
		}
		if (type instanceof GenericArrayType) {
			return java.lang.reflect.Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0)
				.getClass();
		}
		return Object.class;
	}

	/** The type argument of the given index, or {@link Object} for a raw type. */
	static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			return ((ParameterizedType) type).getActualTypeArguments()[index];
		}
		return Object.class;
	}

	/** "ToolClass" to "tool-class", "BaseURL" to "base-url". */
	static String propertyName(String camel) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < camel.length(); i++) {
			char c = camel.charAt(i);
			if (Character.isUpperCase(c)) {
				boolean afterLower = i > 0 && !Character.isUpperCase(camel.charAt(i - 1));
				boolean beforeLower = i > 0 && i + 1 < camel.length() && Character.isLowerCase(camel.charAt(i + 1));
				if (afterLower || beforeLower) {
					result.append('-');
				}
				result.append(Character.toLowerCase(c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/** Whether values of the type are written as plain text. */
	static boolean isPlain(Class<?> type) {
		return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
			|| type == Boolean.class || type == Character.class;
	}

	/**
	 * The class that a polymorphic config interface configures by default: the erasure of its
	 * type argument to {@link PolymorphicConfiguration}.
	 */
	static Class<?> implementationClass(Class<?> configInterface) {
		Type argument = implementationArgument(configInterface);
		return argument == null ? Object.class : raw(argument);
	}

	private static Type implementationArgument(Class<?> type) {
		if (type == PolymorphicConfiguration.class) {
			return type.getTypeParameters()[0];
		}
		for (Type superType : type.getGenericInterfaces()) {
			Class<?> superRaw = raw(superType);
			if (!PolymorphicConfiguration.class.isAssignableFrom(superRaw)) {
				continue;
			}
			Type argument = implementationArgument(superRaw);
			if (argument instanceof TypeVariable<?> && superType instanceof ParameterizedType) {
				// A type parameter of the super-interface is replaced by what this interface
				// passes for it.
				int index = Arrays.asList(superRaw.getTypeParameters()).indexOf(argument);
				if (index >= 0) {
					argument = ((ParameterizedType) superType).getActualTypeArguments()[index];
				}
			}
			return argument;
		}
		return null;
	}

	/**
	 * The config interface of an implementation class: the type of the second parameter of its
	 * {@code (InstantiationContext, Config)} constructor, or <code>null</code>.
	 */
	static Class<?> configInterface(Class<?> implementation) {
		Class<?> result = null;
		for (Constructor<?> constructor : implementation.getDeclaredConstructors()) {
			Class<?>[] parameters = constructor.getParameterTypes();
			if (parameters.length == 2 && parameters[0] == InstantiationContext.class
				&& ConfigurationItem.class.isAssignableFrom(parameters[1]) && parameters[1].isInterface()) {
				if (result == null || result.isAssignableFrom(parameters[1])) {
					result = parameters[1];
				}
			}
		}
		return result;
	}
}
