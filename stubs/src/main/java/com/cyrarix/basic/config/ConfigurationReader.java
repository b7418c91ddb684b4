/*
 * Stand-in for the host framework's XML reader of configuration items (javax.xml DOM).
 */
package com.cyrarix.basic.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.io.character.CharacterContent;

/**
 * Reads a configuration item from XML.
 *
 * <p>
 * The root element is looked up in the given map of root tags, or named by
 * {@code config:interface}. Plain properties are attributes (or child elements holding text), a
 * nested item is a child element named after its property, a list or map is a container element
 * named after its property whose entries are the {@link com.cyrarix.basic.config.annotation.EntryTag
 * entry tag} (or the {@link com.cyrarix.basic.config.annotation.TagName tag name} of a sub-interface);
 * with {@link com.cyrarix.basic.config.annotation.DefaultContainer} the entries may also stand
 * directly in the owner. Map entries are keyed by their {@link com.cyrarix.basic.config.annotation.Key
 * key} property. {@code class} on a polymorphic item names the implementation, whose
 * {@code (InstantiationContext, Config)} constructor gives the config interface.
 * </p>
 *
 * <p>
 * Read over a {@link #setBase(ConfigurationItem) base item}, the document is a layer: its
 * attributes replace values, list entries are appended (an entry with the key of an existing one
 * is merged into it), map entries are merged by key, nested items are merged; an element with
 * {@code config:override="true"} replaces what the base holds.
 * </p>
 */
public class ConfigurationReader {

	/** Namespace of the {@code config:interface} and {@code config:override} attributes. */
	public static final String CONFIG_NS = "http://www.top-logic.com/ns/config/6.0";

	private final InstantiationContext _context;

	private final Map<String, ConfigurationDescriptor> _roots;

	private InputSource _source;

	private String _sourceName;

	private ConfigurationItem _base;

	public ConfigurationReader(InstantiationContext context, Map<String, ConfigurationDescriptor> rootDescriptors) {
		_context = context;
		_roots = new LinkedHashMap<>(rootDescriptors);
	}

	/** The text to read. */
	public ConfigurationReader setSource(CharacterContent source) {
		try {
			Reader reader = source.getReader();
			_source = new InputSource(reader);
		} catch (IOException ex) {
			throw new IllegalArgumentException("Cannot read " + source.getName(), ex);
		}
		_sourceName = source.getName();
		return this;
	}

	/** The bytes to read. */
	public ConfigurationReader setSource(BinaryContent source) {
		try {
			InputStream in = source.getStream();
			_source = new InputSource(in);
		} catch (IOException ex) {
			throw new IllegalArgumentException("Cannot read " + source.getName(), ex);
		}
		_sourceName = source.getName();
		return this;
	}

	/** The item that the document is read over as a layer; it is changed in place where possible. */
	public ConfigurationReader setBase(ConfigurationItem base) {
		_base = base;
		return this;
	}

	/** The item that the source describes. */
	public ConfigurationItem read() throws ConfigurationException {
		if (_source == null) {
			throw new ConfigurationException("No source to read.");
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(_source);
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			throw new ConfigurationException("Invalid XML in " + _sourceName + ": " + ex.getMessage(), ex);
		} finally {
			close();
		}
		Element root = document.getDocumentElement();
		ConfigurationDescriptor descriptor = _roots.get(localName(root));
		if (descriptor == null && root.hasAttributeNS(CONFIG_NS, "interface")) {
			descriptor = ConfigurationDescriptor.of(loadClass(root.getAttributeNS(CONFIG_NS, "interface")));
		}
		if (descriptor == null) {
			throw new ConfigurationException("Unexpected root element <" + localName(root) + "> in " + _sourceName
				+ ", expected one of " + _roots.keySet() + ".");
		}
		try {
			return readItem(root, descriptor, _base);
		} catch (IllegalArgumentException | ClassCastException ex) {
			throw new ConfigurationException(ex.getMessage() + " (in " + _sourceName + ")", ex);
		}
	}

	private void close() {
		try {
			if (_source.getCharacterStream() != null) {
				_source.getCharacterStream().close();
			}
			if (_source.getByteStream() != null) {
				_source.getByteStream().close();
			}
		} catch (IOException ex) {
			// Nothing left to read.
		}
		_source = null;
	}

	private ConfigurationItem readItem(Element element, ConfigurationDescriptor declared, Object base)
			throws ConfigurationException {
		ConfigurationDescriptor descriptor = declared;
		Object implementation = null;
		if (element.hasAttributeNS(CONFIG_NS, "interface")) {
			descriptor = ConfigurationDescriptor.of(loadClass(element.getAttributeNS(CONFIG_NS, "interface")));
		}
		if (element.hasAttribute(PolymorphicConfiguration.CLASS)
			&& PolymorphicConfiguration.class.isAssignableFrom(descriptor.getConfigurationInterface())) {
			implementation = Values.parse(Class.class, element.getAttribute(PolymorphicConfiguration.CLASS), "class");
			Class<?> configInterface =
				implementation instanceof Class<?> ? Types.configInterface((Class<?>) implementation) : null;
			if (configInterface != null && !element.hasAttributeNS(CONFIG_NS, "interface")
				&& descriptor.getConfigurationInterface().isAssignableFrom(configInterface)) {
				descriptor = ConfigurationDescriptor.of(configInterface);
			}
		}
		ConfigurationItem item = mergeTarget(descriptor, base, isOverride(element));
		ItemHandler handler = ItemHandler.of(item);
		descriptor = handler.descriptor();
		if (implementation != null) {
			handler.set(descriptor.getProperty(PolymorphicConfiguration.CLASS), implementation);
		}
		boolean lenient = implementation instanceof ItemHandler.UnresolvedClass;

		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			String name = localName(attribute);
			if (attribute.getNamespaceURI() != null || name.equals(PolymorphicConfiguration.CLASS)
				|| attribute.getName().startsWith("xmlns")) {
				continue;
			}
			PropertyDescriptor property = descriptor.getProperty(name);
			if (property == null || !(property.kind() == PropertyKind.PLAIN || property.kind() == PropertyKind.COMPLEX)) {
				if (lenient) {
					continue;
				}
				throw new ConfigurationException("Unknown attribute '" + name + "' of <" + localName(element)
					+ "> for " + descriptor.getConfigurationInterface().getName() + " in " + _sourceName + ".");
			}
			handler.set(property, Values.parse(property, attribute.getValue()));
		}

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			String name = localName(child);
			PropertyDescriptor property = descriptor.getProperty(name);
			if (property != null) {
				readProperty(child, property, handler);
				continue;
			}
			property = defaultContainer(descriptor, name);
			if (property != null) {
				Object entries = mutable(property, handler);
				readEntry(child, property, entries);
				continue;
			}
			if (!lenient) {
				throw new ConfigurationException("Unknown element <" + name + "> in <" + localName(element) + "> for "
					+ descriptor.getConfigurationInterface().getName() + " in " + _sourceName + ".");
			}
		}

		if (!lenient) {
			for (PropertyDescriptor property : descriptor.getProperties()) {
				if (property.isMandatory() && !handler.isSet(property)) {
					throw new ConfigurationException("Missing mandatory property '" + property.getPropertyName()
						+ "' of <" + localName(element) + "> for " + descriptor.getConfigurationInterface().getName()
						+ " in " + _sourceName + ".");
				}
			}
		}
		return item;
	}

	private void readProperty(Element child, PropertyDescriptor property, ItemHandler handler)
			throws ConfigurationException {
		switch (property.kind()) {
			case PLAIN:
			case COMPLEX:
				handler.set(property, Values.parse(property, child.getTextContent()));
				break;
			case ITEM: {
				Object base = handler.get(property);
				handler.set(property, readItem(child, ConfigurationDescriptor.of(property.getType()), base));
				break;
			}
			default: {
				if (isOverride(child)) {
					handler.reset(property);
				}
				Object entries = mutable(property, handler);
				for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element) {
						readEntry((Element) node, property, entries);
					}
				}
				if (property.kind() == PropertyKind.ARRAY) {
					List<?> list = (List<?>) entries;
					Object array = java.lang.reflect.Array.newInstance(property.getElementType(), list.size());
					for (int i = 0; i < list.size(); i++) {
						java.lang.reflect.Array.set(array, i, list.get(i));
					}
					handler.set(property, array);
				}
			}
		}
	}

	/** A changeable copy of the list or map of the property, set as its value. */
	private static Object mutable(PropertyDescriptor property, ItemHandler handler) {
		Object current = handler.get(property);
		Object result;
		if (property.kind() == PropertyKind.MAP) {
			result = current instanceof LinkedHashMap<?, ?> ? current : new LinkedHashMap<>((Map<?, ?>) current);
		} else if (property.kind() == PropertyKind.ARRAY) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(current); i++) {
				list.add(java.lang.reflect.Array.get(current, i));
			}
			return list;
		} else {
			result = current instanceof ArrayList<?> ? current : new ArrayList<>((List<?>) current);
		}
		handler.set(property, result);
		return result;
	}

	@SuppressWarnings("unchecked")
	private void readEntry(Element entry, PropertyDescriptor property, Object entries) throws ConfigurationException {
		Class<?> elementType = property.getElementType();
		if (!ConfigurationItem.class.isAssignableFrom(elementType)) {
			String text = entry.hasAttribute("value") ? entry.getAttribute("value") : entry.getTextContent();
			((List<Object>) entries).add(Values.parse(elementType, text, property.toString()));
			return;
		}
		ConfigurationDescriptor entryDescriptor = ConfigurationDescriptor.of(entryType(property, localName(entry)));
		String key = property.keyProperty();
		if (key == null && property.kind() == PropertyKind.MAP) {
			key = "name";
		}
		Object keyValue = null;
		if (key != null && entry.hasAttribute(key) && entryDescriptor.getProperty(key) != null) {
			keyValue = Values.parse(entryDescriptor.getProperty(key), entry.getAttribute(key));
		}
		if (property.kind() == PropertyKind.MAP) {
			Map<Object, Object> map = (Map<Object, Object>) entries;
			ConfigurationItem item = readItem(entry, entryDescriptor, map.get(keyValue));
			Object itemKey = ItemHandler.of(item).get(ItemHandler.of(item).descriptor().getProperty(key));
			map.put(itemKey, item);
			return;
		}
		List<Object> list = (List<Object>) entries;
		if (keyValue != null) {
			for (int i = 0; i < list.size(); i++) {
				Object existing = list.get(i);
				ItemHandler handler = ItemHandler.of(existing);
				PropertyDescriptor keyProperty = handler.descriptor().getProperty(key);
				if (keyProperty != null && keyValue.equals(handler.get(keyProperty))) {
					list.set(i, readItem(entry, entryDescriptor, existing));
					return;
				}
			}
		}
		list.add(readItem(entry, entryDescriptor, null));
	}

	/** The type of an entry: the sub-interface with the entry's tag name, else the element type. */
	private static Class<?> entryType(PropertyDescriptor property, String tag) {
		Class<?> elementType = property.getElementType();
		if (tag.equals(property.entryTag())) {
			return elementType;
		}
		Class<?> tagged = TagNames.find(elementType, tag);
		return tagged != null ? tagged : elementType;
	}

	/** The property whose entries may stand directly in the owner with the given tag. */
	private static PropertyDescriptor defaultContainer(ConfigurationDescriptor descriptor, String tag) {
		for (PropertyDescriptor property : descriptor.getProperties()) {
			if (property.isMultiple() && property.hasDefaultContainer()
				&& (property.entryTag().equals(tag) || TagNames.find(property.getElementType(), tag) != null)) {
				return property;
			}
		}
		return null;
	}

	/** The item to read into: the base where it fits and the element does not override it, else a new one. */
	private static ConfigurationItem mergeTarget(ConfigurationDescriptor descriptor, Object base, boolean override) {
		if (base instanceof ConfigurationItem && !override) {
			ItemHandler baseHandler = ItemHandler.of(base);
			Class<?> baseType = baseHandler.descriptor().getConfigurationInterface();
			if (descriptor.getConfigurationInterface().isAssignableFrom(baseType)) {
				return (ConfigurationItem) base;
			}
			if (baseType.isAssignableFrom(descriptor.getConfigurationInterface())) {
				// The layer names a more specific interface; the values of the base carry over.
				ConfigurationItem result = ItemHandler.create(descriptor);
				ItemHandler handler = ItemHandler.of(result);
				for (PropertyDescriptor property : baseHandler.descriptor().getProperties()) {
					if (baseHandler.isSet(property) || property.isMultiple()) {
						handler.set(descriptor.getProperty(property.getPropertyName()), baseHandler.get(property));
					}
				}
				return result;
			}
		}
		return ItemHandler.create(descriptor);
	}

	private static boolean isOverride(Element element) {
		return "true".equals(element.getAttributeNS(CONFIG_NS, "override"));
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private Class<?> loadClass(String name) throws ConfigurationException {
		try {
			return Class.forName(name, false, Values.loader());
		} catch (ClassNotFoundException ex) {
			throw new ConfigurationException("Class not found: " + name + " in " + _sourceName, ex);
		}
	}
}
