/*
 * Stand-in for the host framework's model helpers: qualified names and class hierarchies.
 */
package com.cyrarix.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLModel;
import com.cyrarix.model.TLModelPart;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLPrimitive;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.util.error.TopLogicException;
import com.cyrarix.util.model.ModelService;

/**
 * Names: <code>module</code>, <code>module:Type</code>, <code>module:Type#part</code> and
 * <code>module:Enum#Classifier</code>.
 */
public final class TLModelUtil {

	private TLModelUtil() {
	}

	/** The qualified name of the model part. */
	public static String qualifiedName(TLModelPart part) {
		if (part instanceof TLModule) {
			return part.getName();
		}
		if (part instanceof TLType type) {
			return type.getModule().getName() + ":" + type.getName();
		}
		if (part instanceof TLStructuredTypePart attribute) {
			return qualifiedName(attribute.getOwner()) + "#" + attribute.getName();
		}
		if (part instanceof TLClassifier classifier) {
			return qualifiedName(classifier.getOwner()) + "#" + classifier.getName();
		}
		return part.getName();
	}

	/** The model part of the qualified name, or null. */
	public static Object resolveQualifiedName(String name) {
		TLModel model = ModelService.getApplicationModel();
		int colon = name.indexOf(':');
		if (colon < 0) {
			return model.getModule(name);
		}
		TLModule module = model.getModule(name.substring(0, colon));
		if (module == null) {
			return null;
		}
		int hash = name.indexOf('#', colon);
		TLType type = module.getType(name.substring(colon + 1, hash < 0 ? name.length() : hash));
		if (hash < 0 || type == null) {
			return type;
		}
		String partName = name.substring(hash + 1);
		if (type instanceof TLEnumeration enumeration) {
			return enumeration.getClassifier(partName);
		}
		return type instanceof TLStructuredType structured ? structured.getPart(partName) : null;
	}

	/**
	 * The type of the qualified name.
	 *
	 * @throws TopLogicException
	 *         if there is none.
	 */
	public static TLType findType(String name) {
		if (resolveQualifiedName(name) instanceof TLType type) {
			return type;
		}
		throw new TopLogicException(ResKey.text("No such type: '" + name + "'"));
	}

	/**
	 * The attribute or classifier of the qualified name.
	 *
	 * @throws TopLogicException
	 *         if there is none.
	 */
	public static TLModelPart findPart(String name) {
		Object part = name.indexOf('#') < 0 ? null : resolveQualifiedName(name);
		if (part instanceof TLModelPart result) {
			return result;
		}
		throw new TopLogicException(ResKey.text("No such attribute or classifier: '" + name + "'"));
	}

	/** All classes of all modules. */
	public static Set<TLClass> getAllGlobalClasses(TLModel model) {
		Set<TLClass> result = new LinkedHashSet<>();
		for (TLModule module : model.getModules()) {
			result.addAll(module.getClasses());
		}
		return result;
	}

	/** The class and all its super classes, nearest first. */
	public static Collection<TLClass> getReflexiveTransitiveGeneralizations(TLClass type) {
		Set<TLClass> result = new LinkedHashSet<>();
		List<TLClass> todo = new ArrayList<>(List.of(type));
		for (int n = 0; n < todo.size(); n++) {
			if (result.add(todo.get(n))) {
				todo.addAll(todo.get(n).getGeneralizations());
			}
		}
		return result;
	}

	/** All super classes of the class. */
	public static Collection<TLClass> getTransitiveGeneralizations(TLClass type) {
		Collection<TLClass> result = getReflexiveTransitiveGeneralizations(type);
		result.remove(type);
		return result;
	}

	/** The class and all its sub classes that are not abstract. */
	public static Collection<TLClass> getConcreteReflexiveTransitiveSpecializations(TLClass type) {
		Set<TLClass> all = new LinkedHashSet<>();
		List<TLClass> todo = new ArrayList<>(List.of(type));
		for (int n = 0; n < todo.size(); n++) {
			if (all.add(todo.get(n))) {
				todo.addAll(todo.get(n).getSpecializations());
			}
		}
		all.removeIf(TLClass::isAbstract);
		return all;
	}

	/** The concrete classes whose objects are instances of the class, the class itself included. */
	public static Collection<TLClass> getConcreteSpecializations(TLClass type) {
		return getConcreteReflexiveTransitiveSpecializations(type);
	}

	/** Whether a value of the type may be stored where the expected type is required. */
	public static boolean isCompatibleType(TLType expected, TLType type) {
		if (expected == type) {
			return true;
		}
		// tl.model:TLObject is the type of references to any object.
		return expected instanceof TLClass general && type instanceof TLClass special
			&& ("tl.model:TLObject".equals(qualifiedName(general))
				|| getReflexiveTransitiveGeneralizations(special).contains(general));
	}

	/** Whether the value is one of the type (null is). */
	public static boolean isCompatibleInstance(TLType type, Object value) {
		if (value == null) {
			return true;
		}
		if (type instanceof TLPrimitive primitive) {
			return primitive.getStorageMapping().isCompatible(value);
		}
		if (type instanceof TLEnumeration) {
			return value instanceof TLClassifier classifier && classifier.getOwner() == type;
		}
		return value instanceof TLObject object && object.tType() != null && isCompatibleType(type, object.tType());
	}
}
