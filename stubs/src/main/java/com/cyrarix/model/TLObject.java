/*
 * Stand-in for the host framework's model object (an interface, so that tests can proxy it).
 */
package com.cyrarix.model;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.knowledge.objects.KnowledgeItem;

/**
 * An object of the application model. The stored objects are wrappers of knowledge items
 * ({@link com.cyrarix.element.meta.kbbased.AttributedWrapper}); model parts are objects without
 * storage.
 */
public interface TLObject {

	/** The type of this object, null for model parts. */
	TLStructuredType tType();

	/** The value of the given attribute. */
	default Object tValue(TLStructuredTypePart part) {
		throw new UnsupportedOperationException("No attributes: " + this);
	}

	/** Sets the value of the given attribute. */
	default void tUpdate(TLStructuredTypePart part, Object value) {
		throw new UnsupportedOperationException("Not modifiable: " + this);
	}

	/** Adds the value to the given multiple attribute. */
	default void tAdd(TLStructuredTypePart part, Object value) {
		throw new UnsupportedOperationException("Not modifiable: " + this);
	}

	/** Removes the value from the given multiple attribute. */
	default void tRemove(TLStructuredTypePart part, Object value) {
		throw new UnsupportedOperationException("Not modifiable: " + this);
	}

	/** Deletes this object. */
	default void tDelete() {
		throw new UnsupportedOperationException("Not deletable: " + this);
	}

	/** Whether this object exists. */
	default boolean tValid() {
		return true;
	}

	/** The object this one is a part of, or null. */
	default TLObject tContainer() {
		return null;
	}

	/** The stored identity, or null. */
	default ObjectKey tId() {
		KnowledgeItem handle = tHandle();
		return handle == null ? null : handle.getObjectKey();
	}

	/** The stored item, or null. */
	default KnowledgeItem tHandle() {
		return null;
	}

	/** The value of the attribute of the given name. */
	default Object tValueByName(String name) {
		return tValue(partNamed(name));
	}

	/** Sets the attribute of the given name. */
	default void tUpdateByName(String name, Object value) {
		tUpdate(partNamed(name), value);
	}

	/** Adds to the attribute of the given name. */
	default void tAddByName(String name, Object value) {
		tAdd(partNamed(name), value);
	}

	/** Removes from the attribute of the given name. */
	default void tRemoveByName(String name, Object value) {
		tRemove(partNamed(name), value);
	}

	private TLStructuredTypePart partNamed(String name) {
		TLStructuredType type = tType();
		TLStructuredTypePart part = type == null ? null : type.getPart(name);
		if (part == null) {
			throw new IllegalArgumentException("No attribute '" + name + "' in " + type);
		}
		return part;
	}
}
