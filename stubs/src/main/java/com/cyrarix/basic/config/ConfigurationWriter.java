/*
 * Stand-in for the host framework's XML writer of configuration items (javax.xml streams).
 */
package com.cyrarix.basic.config;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.cyrarix.basic.config.annotation.TagName;

/**
 * Writes configuration items as XML in the form that {@link ConfigurationReader} reads: the
 * properties that differ from their defaults, in the order of their names.
 */
public class ConfigurationWriter implements AutoCloseable {

	private final XMLStreamWriter _out;

	public ConfigurationWriter(Writer out) {
		try {
			_out = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		} catch (XMLStreamException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Writes the item as root element with the given tag. */
	void write(String tag, ConfigurationItem item) throws IOException {
		try {
			ItemHandler handler = ItemHandler.of(item);
			_out.writeStartElement(tag);
			_out.writeNamespace("config", ConfigurationReader.CONFIG_NS);
			_out.writeAttribute("config", ConfigurationReader.CONFIG_NS, "interface",
				handler.descriptor().getConfigurationInterface().getName());
			writeContent(handler, null);
			_out.writeEndElement();
			_out.flush();
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		}
	}

	private void writeItem(String tag, Object item, Class<?> declared) throws XMLStreamException {
		ItemHandler handler = ItemHandler.of(item);
		_out.writeStartElement(tag);
		writeContent(handler, declared);
		_out.writeEndElement();
	}

	private void writeContent(ItemHandler handler, Class<?> declared) throws XMLStreamException {
		ConfigurationDescriptor descriptor = handler.descriptor();
		Class<?> type = descriptor.getConfigurationInterface();
		PropertyDescriptor classProperty = descriptor.getProperty(PolymorphicConfiguration.CLASS);
		boolean polymorphic = PolymorphicConfiguration.class.isAssignableFrom(type);
		if (polymorphic && (handler.isSet(classProperty) || declared != null && declared != type)) {
			Object implementation = handler.get(classProperty);
			_out.writeAttribute(PolymorphicConfiguration.CLASS, implementation instanceof ItemHandler.UnresolvedClass
				? ((ItemHandler.UnresolvedClass) implementation).name() : Values.format(implementation));
		} else if (declared != null && declared != type && type.getAnnotation(TagName.class) == null) {
			_out.writeAttribute("config", ConfigurationReader.CONFIG_NS, "interface", type.getName());
		}
		List<PropertyDescriptor> elements = new ArrayList<>();
		for (PropertyDescriptor property : descriptor.getProperties()) {
			if (property == classProperty || !differs(handler, property)) {
				continue;
			}
			Object value = handler.get(property);
			boolean plain = property.kind() == PropertyKind.PLAIN || property.kind() == PropertyKind.COMPLEX;
			if (plain && !(value instanceof String && ((String) value).indexOf('\n') >= 0)) {
				_out.writeAttribute(property.getPropertyName(), Values.format(value));
			} else if (value != null) {
				elements.add(property);
			}
		}
		for (PropertyDescriptor property : elements) {
			Object value = handler.get(property);
			switch (property.kind()) {
				case PLAIN:
				case COMPLEX:
					_out.writeStartElement(property.getPropertyName());
					_out.writeCharacters(Values.format(value));
					_out.writeEndElement();
					break;
				case ITEM:
					writeItem(property.getPropertyName(), value, property.getType());
					break;
				default:
					writeEntries(property, value);
			}
		}
	}

	private void writeEntries(PropertyDescriptor property, Object value) throws XMLStreamException {
		Collection<?> entries;
		if (value instanceof Map<?, ?>) {
			entries = ((Map<?, ?>) value).values();
		} else if (value instanceof Collection<?>) {
			entries = (Collection<?>) value;
		} else {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			entries = list;
		}
		_out.writeStartElement(property.getPropertyName());
		Class<?> elementType = property.getElementType();
		for (Object entry : entries) {
			if (entry instanceof ConfigurationItem) {
				Class<?> entryType = ItemHandler.of(entry).descriptor().getConfigurationInterface();
				TagName tagName = entryType.getAnnotation(TagName.class);
				String tag = entryType != elementType && tagName != null ? tagName.value() : property.entryTag();
				writeItem(tag, entry, elementType);
			} else {
				_out.writeStartElement(property.entryTag());
				_out.writeCharacters(Values.format(entry));
				_out.writeEndElement();
			}
		}
		_out.writeEndElement();
	}

	private static boolean differs(ItemHandler handler, PropertyDescriptor property) {
		Object value = handler.get(property);
		if (value instanceof Collection<?>) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map<?, ?>) {
			return !((Map<?, ?>) value).isEmpty();
		}
		if (value != null && value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		return !Objects.equals(value, property.getDefaultValue());
	}

	@Override
	public void close() throws IOException {
		try {
			_out.flush();
			_out.close();
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		}
	}
}
