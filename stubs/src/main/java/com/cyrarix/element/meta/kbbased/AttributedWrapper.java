/*
 * Stand-in for the host framework's model object over a knowledge item: attribute values are read
 * from and written to the item, references as the referenced items, classifiers by name.
 */
package com.cyrarix.element.meta.kbbased;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLNamed;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLPrimitive;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.util.TLModelUtil;

/**
 * A model object stored in a {@link KnowledgeObject}.
 */
public class AttributedWrapper implements TLNamed {

	private final KnowledgeObject _ko;

	private TLClass _type;

	private TLObject _container;

	/** Creates the wrapper of the given item. */
	public AttributedWrapper(KnowledgeObject ko) {
		_ko = ko;
	}

	/** Binds the type and the container; called once by the factory that creates the object. */
	public void initType(TLClass type, TLObject container) {
		_type = type;
		_container = container;
	}

	@Override
	public TLClass tType() {
		return _type;
	}

	@Override
	public KnowledgeItem tHandle() {
		return _ko;
	}

	@Override
	public boolean tValid() {
		return _ko.isAlive();
	}

	@Override
	public TLObject tContainer() {
		return _container;
	}

	@Override
	public String getName() {
		return _type.getPart("name") == null ? null : (String) tValueByName("name");
	}

	@Override
	public Object tValue(TLStructuredTypePart part) {
		if (part instanceof TLReference ref && ref.isBackwards() && ref.getOpposite() != null) {
			return inverse(ref);
		}
		Object raw = _ko.getAttributeValue(part.getName());
		if (!part.isMultiple()) {
			return load(part, raw);
		}
		Collection<Object> result = newCollection(part);
		if (raw != null) {
			for (Object element : (Collection<?>) raw) {
				result.add(load(part, element));
			}
		}
		return result instanceof List<?> list ? Collections.unmodifiableList(list)
			: Collections.unmodifiableSet((java.util.Set<?>) result);
	}

	private Object inverse(TLReference ref) {
		TLReference opposite = ref.getOpposite();
		Collection<Object> result = newCollection(ref);
		for (TLObject other : MetaElementUtil.getAllInstancesOf((TLClass) opposite.getOwner(), TLObject.class)) {
			Object value = other.tValue(opposite);
			if (value == this || (value instanceof Collection<?> many && many.contains(this))) {
				result.add(other);
			}
		}
		return ref.isMultiple() ? result : result.stream().findFirst().orElse(null);
	}

	@Override
	public void tUpdate(TLStructuredTypePart part, Object value) {
		if (part.isDerived() || (part instanceof TLReference ref && ref.isBackwards())) {
			throw new UnsupportedOperationException("Attribute is not stored: " + part);
		}
		if (!part.isMultiple()) {
			_ko.setAttributeValue(part.getName(), store(part, value));
			return;
		}
		Collection<Object> stored = newCollection(part);
		if (value != null) {
			for (Object element : value instanceof Collection<?> many ? many : List.of(value)) {
				stored.add(store(part, element));
			}
		}
		_ko.setAttributeValue(part.getName(), stored);
	}

	@Override
	public void tAdd(TLStructuredTypePart part, Object value) {
		Collection<Object> values = newCollection(part);
		values.addAll((Collection<?>) tValue(part));
		values.add(value);
		tUpdate(part, values);
	}

	@Override
	public void tRemove(TLStructuredTypePart part, Object value) {
		Collection<Object> values = newCollection(part);
		values.addAll((Collection<?>) tValue(part));
		values.remove(value);
		tUpdate(part, values);
	}

	@Override
	public void tDelete() {
		for (TLStructuredTypePart part : _type.getAllParts()) {
			if (part instanceof TLReference ref && ref.isComposite() && !ref.isBackwards()) {
				Object value = tValue(part);
				for (Object child : value instanceof Collection<?> many ? new ArrayList<>(many) : List.of(value)) {
					if (child instanceof TLObject obj && obj.tValid()) {
						obj.tDelete();
					}
				}
			}
		}
		_ko.delete();
	}

	private static Collection<Object> newCollection(TLStructuredTypePart part) {
		return part.isOrdered() || part.isBag() ? new ArrayList<>() : new LinkedHashSet<>();
	}

	private static Object load(TLStructuredTypePart part, Object raw) {
		if (raw instanceof KnowledgeItem item) {
			return item.getWrapper();
		}
		if (raw instanceof String name && part.getType() instanceof TLEnumeration enumeration) {
			return enumeration.getClassifier(name);
		}
		return raw;
	}

	private static Object store(TLStructuredTypePart part, Object value) {
		TLType type = part.getType();
		if (type instanceof TLPrimitive primitive) {
			value = primitive.getStorageMapping().getBusinessObject(value);
		}
		if (!TLModelUtil.isCompatibleInstance(type, value)) {
			throw new IllegalArgumentException("Value '" + value + "' does not fit attribute " + part + " of type "
				+ type + ".");
		}
		if (value instanceof TLClassifier classifier) {
			return classifier.getName();
		}
		if (value instanceof TLObject obj && obj.tHandle() != null) {
			return obj.tHandle();
		}
		return value;
	}

	@Override
	public String toString() {
		return (_type == null ? "?" : _type.getName()) + "(" + _ko.getObjectKey() + ")";
	}
}
