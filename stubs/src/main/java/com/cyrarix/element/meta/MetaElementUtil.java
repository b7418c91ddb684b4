/*
 * Stand-in for the host framework's queries for the objects of a model class.
 */
package com.cyrarix.element.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.model.util.TLModelUtil;

/**
 * Instances of model classes.
 */
public final class MetaElementUtil {

	private MetaElementUtil() {
	}

	/** The objects of the class and its sub classes that the current thread sees. */
	public static <T> Collection<T> getAllInstancesOf(TLClass type, Class<T> expected) {
		Collection<TLClass> types = TLModelUtil.getConcreteSpecializations(type);
		Set<String> tables = new LinkedHashSet<>();
		for (TLClass concrete : types) {
			tables.add(TLAnnotations.getTable(concrete));
		}
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		List<T> result = new ArrayList<>();
		for (String table : tables) {
			for (KnowledgeObject item : kb.getAllKnowledgeObjects(table)) {
				TLObject wrapper = item.getWrapper();
				if (wrapper != null && types.contains(wrapper.tType())) {
					result.add(expected.cast(wrapper));
				}
			}
		}
		return result;
	}
}
