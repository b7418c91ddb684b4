/*
 * Stand-in for the host framework's access to the model objects of knowledge items.
 */
package com.cyrarix.knowledge.wrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.KnowledgeBase;

/**
 * Finds the wrappers of knowledge items.
 */
public final class WrapperFactory {

	private WrapperFactory() {
	}

	/** The wrappers of the items of the table whose attribute has the given value. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getWrappersByAttribute(String table, KnowledgeBase kb, String attribute, Object value) {
		List<T> result = new ArrayList<>();
		for (KnowledgeObject item : kb.getAllKnowledgeObjects(table)) {
			if (Objects.equals(item.getAttributeValue(attribute), value)) {
				result.add((T) item.getWrapper());
			}
		}
		return result;
	}

	/** The wrappers of the given items. */
	public static <T> List<T> getWrappersForKOs(Class<T> expected, Collection<KnowledgeObject> items) {
		List<T> result = new ArrayList<>();
		for (KnowledgeObject item : items) {
			result.add(expected.cast(item.getWrapper()));
		}
		return result;
	}
}
