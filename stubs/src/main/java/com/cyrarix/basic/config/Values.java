/*
 * Part of the typed-configuration stand-in: text forms of plain property values.
 */
package com.cyrarix.basic.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.html.i18n.DefaultHtmlResKey;
import com.cyrarix.html.i18n.HtmlResKey;

/**
 * Reads values from and writes them to their text form. Besides numbers, strings, booleans,
 * enums (by constant name or {@link ExternallyNamed external name}), classes and
 * {@link CommaSeparatedStrings}, a type is read through its public static {@code valueOf(String)}
 * method (else another public static method from String to the type, e.g. {@code ref(String)}) or
 * its public {@code (String)} constructor, and written by {@link Object#toString()}.
 */
final class Values {

	private Values() {
	}

	/** The value of the property given by the text. */
	static Object parse(PropertyDescriptor property, String text) {
		Format format = property.getAnnotation(Format.class);
		if (format != null && format.value() == CommaSeparatedStrings.class) {
			return CommaSeparatedStrings.parse(text);
		}
		return parse(property.getType(), text, property.toString());
	}

	/** The value of the given type given by the text. */
	static Object parse(Class<?> type, String text, String what) {
		try {
			if (type == String.class || type == Object.class || type == CharSequence.class) {
				return text;
			}
			String value = text.strip();
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value);
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(value);
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(value);
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(value);
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(value);
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(value);
			}
			if (type == boolean.class || type == Boolean.class) {
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException("Not a boolean: " + value);
				}
				return Boolean.valueOf(value);
			}
			if (type == char.class || type == Character.class) {
				return value.charAt(0);
			}
			if (type.isEnum()) {
				return enumConstant(type, value);
			}
			if (type == Class.class) {
				try {
					return Class.forName(value, false, loader());
				} catch (ClassNotFoundException | LinkageError ex) {
					// Reported when the class is used, so that the rest of the configuration still works.
					return new ItemHandler.UnresolvedClass(value);
				}
			}
			if (type == ResKey.class) {
				return ResKey.text(text);
			}
			if (type == HtmlResKey.class) {
				return new DefaultHtmlResKey(ResKey.text(text));
			}
			Method valueOf = staticFactory(type);
			if (valueOf != null) {
				return valueOf.invoke(null, text);
			}
			Constructor<?> constructor = type.getConstructor(String.class);
			return constructor.newInstance(text);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
			throw new IllegalArgumentException("Invalid value '" + text + "' for " + what + ": " + cause, cause);
		}
	}

	/** The public static method {@code valueOf(String)} of the type, else another one from String to the type. */
	private static Method staticFactory(Class<?> type) {
		Method result = null;
		for (Method method : type.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
				&& method.getParameterTypes()[0] == String.class && type.isAssignableFrom(method.getReturnType())
				&& (result == null || method.getName().equals("valueOf")
					|| !result.getName().equals("valueOf") && method.getName().compareTo(result.getName()) < 0)) {
				result = method;
			}
		}
		return result;
	}

	private static Object enumConstant(Class<?> type, String value) {
		for (Object constant : type.getEnumConstants()) {
			if (constant instanceof ExternallyNamed && ((ExternallyNamed) constant).getExternalName().equals(value)) {
				return constant;
			}
		}
		for (Object constant : type.getEnumConstants()) {
			if (((Enum<?>) constant).name().equals(value)) {
				return constant;
			}
		}
		for (Object constant : type.getEnumConstants()) {
			if (((Enum<?>) constant).name().equalsIgnoreCase(value.replace('-', '_'))) {
				return constant;
			}
		}
		throw new IllegalArgumentException("No constant " + value + " in " + type.getName());
	}

	/** The text form of a plain or formatted value. */
	static String format(Object value) {
		if (value instanceof ExternallyNamed) {
			return ((ExternallyNamed) value).getExternalName();
		}
		if (value instanceof Enum<?>) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Class<?>) {
			return ((Class<?>) value).getName();
		}
		if (value instanceof ItemHandler.UnresolvedClass) {
			return ((ItemHandler.UnresolvedClass) value).name();
		}
		if (value instanceof List<?>) {
			return CommaSeparatedStrings.format((List<?>) value);
		}
		return String.valueOf(value);
	}

	/** The value converted leniently to the property's type: numbers between widths, texts parsed. */
	static Object coerce(PropertyDescriptor property, Object value) {
		Class<?> type = property.getType();
		if (value == null) {
			return type.isPrimitive() ? primitiveZero(type) : null;
		}
		if (value instanceof String && type != String.class && type != Object.class
			&& (property.kind() == PropertyKind.PLAIN || property.kind() == PropertyKind.COMPLEX)) {
			return parse(property, (String) value);
		}
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			}
			if (type == long.class || type == Long.class) {
				return number.longValue();
			}
			if (type == double.class || type == Double.class) {
				return number.doubleValue();
			}
			if (type == float.class || type == Float.class) {
				return number.floatValue();
			}
			if (type == short.class || type == Short.class) {
				return number.shortValue();
			}
			if (type == byte.class || type == Byte.class) {
				return number.byteValue();
			}
			if (type == String.class) {
				return number.toString();
			}
		}
		return value;
	}

	/** 0 or false of a primitive type. */
	static Object primitiveZero(Class<?> type) {
		return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
	}

	/** The class loader to resolve configured class names with. */
	static ClassLoader loader() {
		ClassLoader result = Thread.currentThread().getContextClassLoader();
		return result != null ? result : Values.class.getClassLoader();
	}
}
