/*
 * Stand-in for the host framework's reading of model definitions. The stand-in's own model file
 * format, one module a file:
 *
 * <module name="m" factory="FactoryClass" display-group="g">
 *   <primitive name="String" db-type="STRING" application-type="java.lang.String"/>
 *   <enum name="E" unordered="true"><classifier name="A" default="true"/></enum>
 *   <class name="C" table="Table" implementation="WrapperClass" abstract="true" final="true"
 *       generalizations="m:Super, n:Other">
 *     <property name="p" type="m:String" mandatory="true" multiple="true" ordered="true" bag="true"
 *         derived="true" abstract="true" override="true" read-only="true"
 *         expr="TL-Script rule of a derived attribute"/>
 *     <reference name="r" type="m:C" composite="true" backwards="true" opposite="q" .../>
 *   </class>
 *   <association name="A" ...> as a class </association>
 * </module>
 *
 * The table defaults to GenericObject; all flags default to false.
 */
package com.cyrarix.model.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.cyrarix.basic.sql.DBType;
import com.cyrarix.model.ModelKind;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLType;
import com.cyrarix.model.annotate.TLDerivedRule;
import com.cyrarix.model.annotate.TLModuleDisplayGroup;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.model.config.annotation.UnorderedEnum;

/**
 * Reads model files into a {@link TLModelImpl}: first all types of all files, then their parts.
 */
public final class ModelReader {

	private final TLModelImpl _model = new TLModelImpl();

	private final List<Element> _classes = new ArrayList<>();

	private final List<Runnable> _opposites = new ArrayList<>();

	/** Reads the model files, given as class-path resources. */
	public static TLModelImpl read(List<String> resources) {
		ModelReader reader = new ModelReader();
		List<Element> modules = new ArrayList<>();
		for (String resource : resources) {
			modules.add(reader.parse(resource));
		}
		for (Element module : modules) {
			reader.readTypes(module);
		}
		for (Element clazz : reader._classes) {
			reader.readParts(clazz);
		}
		reader._opposites.forEach(Runnable::run);
		return reader._model;
	}

	private Element parse(String resource) {
		try (InputStream in = ModelReader.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalArgumentException("No model file on the class path: " + resource);
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return doc.getDocumentElement();
		} catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException ex) {
			throw new IllegalArgumentException("Cannot read model file " + resource + ": " + ex.getMessage(), ex);
		}
	}

	private void readTypes(Element element) {
		String name = element.getAttribute("name");
		TLModelImpl.ModuleImpl module = (TLModelImpl.ModuleImpl) _model.getModule(name);
		if (module == null) {
			module = _model.addModule(name);
		}
		if (element.hasAttribute("factory")) {
			module._factory = element.getAttribute("factory");
		}
		String group = element.getAttribute("display-group");
		if (!group.isEmpty()) {
			module.setAnnotation(TLModuleDisplayGroup.class, () -> group);
		}
		for (Element child : children(element, null)) {
			String typeName = child.getAttribute("name");
			switch (child.getTagName()) {
				case "primitive" -> module.add(new TLModelImpl.PrimitiveImpl(module, typeName,
					DBType.valueOf(child.getAttribute("db-type")), loadClass(child.getAttribute("application-type"))));
				case "enum" -> {
					TLModelImpl.EnumImpl enumeration = module.add(new TLModelImpl.EnumImpl(module, typeName));
					if (flag(child, "unordered")) {
						enumeration.setAnnotation(UnorderedEnum.class, new UnorderedEnum() {
							// Marker.
						});
					}
					for (Element classifier : children(child, "classifier")) {
						enumeration.addClassifier(classifier.getAttribute("name"), flag(classifier, "default"));
					}
				}
				case "class", "association" -> {
					String table = child.getAttribute("table");
					String implementation = child.getAttribute("implementation");
					module.add(new TLModelImpl.ClassImpl(module, typeName,
						child.getTagName().equals("class") ? ModelKind.CLASS : ModelKind.ASSOCIATION,
						flag(child, "abstract"), flag(child, "final"),
						table.isEmpty() ? TLAnnotations.GENERIC_TABLE : table,
						implementation.isEmpty() ? null : implementation));
					child.setUserData("module", name, null);
					_classes.add(child);
				}
				default -> throw new IllegalArgumentException("Unknown model element <" + child.getTagName() + ">.");
			}
		}
	}

	private void readParts(Element element) {
		TLModelImpl.ClassImpl clazz = (TLModelImpl.ClassImpl) _model
			.getModule((String) element.getUserData("module")).getType(element.getAttribute("name"));
		for (String general : element.getAttribute("generalizations").split(",")) {
			if (!general.isBlank()) {
				clazz.addGeneralization((TLModelImpl.ClassImpl) type(general.trim()));
			}
		}
		for (Element child : children(element, null)) {
			TLModelImpl.PartImpl part;
			if (child.getTagName().equals("reference")) {
				TLModelImpl.ReferenceImpl ref = new TLModelImpl.ReferenceImpl(clazz, child.getAttribute("name"));
				ref._composite = flag(child, "composite");
				ref._backwards = flag(child, "backwards");
				String opposite = child.getAttribute("opposite");
				if (!opposite.isEmpty()) {
					_opposites.add(() -> ref._opposite =
						(TLReference) ((TLModelImpl.ClassImpl) ref.getType()).getPart(opposite));
				}
				part = ref;
			} else {
				part = new TLModelImpl.PropertyImpl(clazz, child.getAttribute("name"));
			}
			part._type = type(child.getAttribute("type"));
			part._mandatory = flag(child, "mandatory");
			part._multiple = flag(child, "multiple");
			part._ordered = flag(child, "ordered");
			part._bag = flag(child, "bag");
			part._derived = flag(child, "derived");
			part._abstract = flag(child, "abstract");
			part._override = flag(child, "override");
			part._readOnly = flag(child, "read-only");
			if (child.hasAttribute("expr")) {
				part.setAnnotation(TLDerivedRule.class, new TLDerivedRule(child.getAttribute("expr")));
			}
			clazz.addPart(part);
		}
	}

	private TLType type(String qualifiedName) {
		int colon = qualifiedName.indexOf(':');
		TLModule module = colon < 0 ? null : _model.getModule(qualifiedName.substring(0, colon));
		TLType result = module == null ? null : module.getType(qualifiedName.substring(colon + 1));
		if (result == null) {
			throw new IllegalArgumentException("Unknown type in a model file: '" + qualifiedName + "'");
		}
		return result;
	}

	private static boolean flag(Element element, String name) {
		return Boolean.parseBoolean(element.getAttribute(name));
	}

	private static Class<?> loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException("Unknown class in a model file: " + name, ex);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int n = 0; n < nodes.getLength(); n++) {
			if (nodes.item(n).getNodeType() == Node.ELEMENT_NODE
				&& (tag == null || ((Element) nodes.item(n)).getTagName().equals(tag))) {
				result.add((Element) nodes.item(n));
			}
		}
		return result;
	}
}
