/*
 * Stand-in for the host framework's entry point of the typed configuration.
 */
package com.cyrarix.basic.config;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.io.character.CharacterContent;

/**
 * Creates, copies, reads and writes configuration items.
 */
public final class TypedConfiguration {

	private TypedConfiguration() {
	}

	/** A new item of the config interface, all properties at their defaults. */
	@SuppressWarnings("unchecked")
	public static <C> C newConfigItem(Class<C> configInterface) {
		return (C) ItemHandler.create(ConfigurationDescriptor.of(configInterface));
	}

	/** The descriptor of the config interface. */
	public static ConfigurationDescriptor getConfigurationDescriptor(Class<?> configInterface) {
		return ConfigurationDescriptor.of(configInterface);
	}

	/** A deep copy of the item, of the same interface; <code>null</code> for <code>null</code>. */
	@SuppressWarnings("unchecked")
	public static <C> C copy(C item) {
		return (C) copyValue(item);
	}

	private static Object copyValue(Object value) {
		if (value instanceof ConfigurationItem) {
			ItemHandler source = ItemHandler.of(value);
			ConfigurationItem result = ItemHandler.create(source.descriptor());
			ItemHandler target = ItemHandler.of(result);
			for (PropertyDescriptor property : source.descriptor().getProperties()) {
				if (source.isSet(property)) {
					target.set(property, copyValue(source.get(property)));
				} else if (property.isMultiple() || property.kind() == PropertyKind.ITEM) {
					// Defaults that may have been changed in place are copied as well.
					Object copy = copyValue(source.get(property));
					if (!java.util.Objects.deepEquals(copy, property.getDefaultValue())) {
						target.set(property, copy);
					}
				}
			}
			return result;
		}
		if (value instanceof List<?>) {
			List<Object> result = new ArrayList<>();
			for (Object element : (List<?>) value) {
				result.add(copyValue(element));
			}
			return result;
		}
		if (value instanceof Map<?, ?>) {
			Map<Object, Object> result = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				result.put(entry.getKey(), copyValue(entry.getValue()));
			}
			return result;
		}
		if (value != null && value.getClass().isArray()) {
			int length = Array.getLength(value);
			Object result = Array.newInstance(value.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				Array.set(result, i, copyValue(Array.get(value, i)));
			}
			return result;
		}
		return value;
	}

	/** Reads an item of the given interface from the XML content whose root element is rootTag. */
	@SuppressWarnings("unchecked")
	public static <C> C parse(String rootTag, Class<C> configInterface, CharacterContent content)
			throws ConfigurationException {
		ConfigurationReader reader = new ConfigurationReader(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			Collections.singletonMap(rootTag, getConfigurationDescriptor(configInterface)));
		reader.setSource(content);
		return (C) reader.read();
	}

	/** Writes the item as an element with the given tag, with the properties that differ from their defaults. */
	public static void serialize(String tag, ConfigurationItem item, ConfigurationWriter writer) throws IOException {
		writer.write(tag, item);
	}

	/** The item as XML, as {@link #serialize(String, ConfigurationItem, ConfigurationWriter)} writes it. */
	public static String toString(String tag, ConfigurationItem item) {
		StringWriter out = new StringWriter();
		try (ConfigurationWriter writer = new ConfigurationWriter(out)) {
			writer.write(tag, item);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toString();
	}
}
