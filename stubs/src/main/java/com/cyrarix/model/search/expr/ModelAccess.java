/*
 * Stand-in part of the host framework's TL-Script: the access to the model and the knowledge base.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.search.expr.SearchExpression.ScriptError;
import com.cyrarix.model.security.ModelAccessRights;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes model objects for the script functions. Writes go through the objects, so
 * the knowledge base refuses them outside a transaction.
 */
final class ModelAccess {

	private ModelAccess() {
	}

	/** The type, attribute or classifier of a qualified name. */
	static Object resolve(String name) {
		Object result = TLModelUtil.resolveQualifiedName(name);
		if (result == null) {
			throw new ScriptError("Unknown model element `" + name + "`.");
		}
		return result;
	}

	static Object get(Object self, Object part) {
		return object(self, "get").tValue(part(part, "get"));
	}

	static void set(Object self, Object part, Object value) {
		object(self, "set").tUpdate(part(part, "set"), value);
	}

	static void add(Object self, Object part, Object value) {
		object(self, "add").tAdd(part(part, "add"), value);
	}

	static void remove(Object self, Object part, Object value) {
		object(self, "remove").tRemove(part(part, "remove"), value);
	}

	static void delete(Object object) {
		object(object, "delete").tDelete();
	}

	static Object create(Object type, Object context) {
		if (!(type instanceof TLClass tlClass)) {
			throw new ScriptError("new() needs a class, not " + Values.asString(type) + ".");
		}
		return ModelService.getInstance().getFactory().createObject(tlClass, context == null ? null : object(context, "new"));
	}

	/** The objects of the class and its sub classes, those readable only if security is on. */
	static List<Object> all(Object type, boolean security) {
		if (!(type instanceof TLClass tlClass)) {
			throw new ScriptError("all() needs a class, not " + Values.asString(type) + ".");
		}
		List<Object> result = new ArrayList<>(MetaElementUtil.getAllInstancesOf(tlClass, TLObject.class));
		return security ? readable(result) : result;
	}

	/** The values that the current person may read. */
	static List<Object> readable(List<Object> values) {
		List<Object> result = new ArrayList<>();
		for (Object value : values) {
			if (isReadable(value)) {
				result.add(value);
			}
		}
		return result;
	}

	private static boolean isReadable(Object value) {
		if (!(value instanceof TLObject) || ThreadContext.isSystemContext()) {
			return true;
		}
		return ModelAccessRights.getInstance().isReadAllowed(TLContext.currentUser(), (TLObject) value);
	}

	/** The object of an id such as {@code "Table:12"}, or {@code null}. */
	static Object byId(Object id, boolean security) {
		String key = Values.asString(id);
		int colon = key.indexOf(':');
		if (id == null || colon < 0) {
			return null;
		}
		for (KnowledgeObject item : PersistencyLayer.getKnowledgeBase().getAllKnowledgeObjects(key.substring(0, colon))) {
			if (item.getObjectKey().asString().equals(key)) {
				TLObject result = item.getWrapper();
				return !security || isReadable(result) ? result : null;
			}
		}
		return null;
	}

	static Object currentUser() {
		return TLContext.currentUser();
	}

	/** The objects whose reference points to the given object. */
	static Object referers(Object self, Object reference) {
		if (!(reference instanceof TLReference ref) || !(ref.getOwner() instanceof TLClass owner)) {
			throw new ScriptError("referers() needs a reference, not " + Values.asString(reference) + ".");
		}
		List<Object> result = new ArrayList<>();
		for (TLObject candidate : MetaElementUtil.getAllInstancesOf(owner, TLObject.class)) {
			Object value = candidate.tValue(ref);
			if (value == self || (value instanceof Collection<?> many && many.contains(self))) {
				result.add(candidate);
			}
		}
		return result;
	}

	static boolean instanceOf(Object self, Object type) {
		if (!(type instanceof TLType tlType)) {
			throw new ScriptError("instanceOf() needs a type, not " + Values.asString(type) + ".");
		}
		return self != null && TLModelUtil.isCompatibleInstance(tlType, self);
	}

	/** The label of an object. */
	static String label(TLObject object) {
		return MetaLabelProvider.INSTANCE.getLabel(object);
	}

	static Object i18n(List<String> languages, List<String> texts) {
		ResKey.Builder builder = ResKey.builder();
		for (int i = 0; i < texts.size(); i++) {
			builder.add(Locale.forLanguageTag(languages.get(i)), texts.get(i));
		}
		return builder.build();
	}

	private static TLObject object(Object value, String function) {
		if (value instanceof TLObject object) {
			return object;
		}
		throw new ScriptError(function + "() needs an object, not " + Values.asString(value) + ".");
	}

	private static TLStructuredTypePart part(Object value, String function) {
		if (value instanceof TLStructuredTypePart part) {
			return part;
		}
		throw new ScriptError(function + "() needs an attribute such as `m:T#attr`, not " + Values.asString(value) + ".");
	}
}
