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
			writeItem(tag, item, null);
			// Closes a root written as empty element.
			_out.writeEndDocument();
			_out.flush();
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		}
	}

	/** Writes the item; declared is the type of the property holding it, <code>null</code> for the root. */
	private void writeItem(String tag, Object item, Class<?> declared) throws XMLStreamException {
		ItemHandler handler = ItemHandler.of(item);
		ConfigurationDescriptor descriptor = handler.descriptor();
		Class<?> type = descriptor.getConfigurationInterface();
		PropertyDescriptor classProperty = descriptor.getProperty(PolymorphicConfiguration.CLASS);
		List<PropertyDescriptor> attributes = new ArrayList<>();
		List<PropertyDescriptor> elements = new ArrayList<>();
		for (PropertyDescriptor property : descriptor.getProperties()) {
			if (property == classProperty || !differs(handler, property)) {
				continue;
			}
			Object value = handler.get(property);
			boolean plain = property.kind() == PropertyKind.PLAIN || property.kind() == PropertyKind.COMPLEX;
			if (plain && !(value instanceof String && ((String) value).indexOf('\n') >= 0)) {
				attributes.add(property);
			} else if (value != null) {
				elements.add(property);
			}
		}

		if (elements.isEmpty()) {
			_out.writeEmptyElement(tag);
		} else {
			_out.writeStartElement(tag);
		}
		if (declared == null) {
			_out.writeNamespace("config", ConfigurationReader.CONFIG_NS);
			_out.writeAttribute("config", ConfigurationReader.CONFIG_NS, "interface", type.getName());
		}
		boolean polymorphic = PolymorphicConfiguration.class.isAssignableFrom(type);
		if (polymorphic && (handler.isSet(classProperty) || declared != null && declared != type)) {
			_out.writeAttribute(PolymorphicConfiguration.CLASS, Values.format(handler.get(classProperty)));
		} else if (declared != null && declared != type && type.getAnnotation(TagName.class) == null) {
			_out.writeAttribute("config", ConfigurationReader.CONFIG_NS, "interface", type.getName());
		}
		for (PropertyDescriptor property : attributes) {
			_out.writeAttribute(property.getPropertyName(), Values.format(handler.get(property)));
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
		if (!elements.isEmpty()) {
			_out.writeEndElement();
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
