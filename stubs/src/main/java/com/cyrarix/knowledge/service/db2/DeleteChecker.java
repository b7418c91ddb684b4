/*
 * Stand-in for the host framework's check before a deletion: refuses to delete objects that other
 * objects still reference.
 */
package com.cyrarix.knowledge.service.db2;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.model.TLObject;
import com.cyrarix.util.error.TopLogicException;

/**
 * Checks that the objects to delete are referenced only by each other.
 */
public class DeleteChecker {

	private final Set<KnowledgeItem> _deletions = new HashSet<>();

	/** Creates the check for the given objects. */
	public DeleteChecker(List<? extends TLObject> deletions) {
		for (TLObject obj : deletions) {
			_deletions.add(obj.tHandle());
		}
	}

	/**
	 * @throws TopLogicException
	 *         if an object that is not deleted references one that is.
	 */
	public void checkAll() {
		DBKnowledgeBase kb = (DBKnowledgeBase) PersistencyLayer.getKnowledgeBase();
		for (String table : kb.tables()) {
			for (KnowledgeObject item : kb.getAllKnowledgeObjects(table)) {
				if (_deletions.contains(item)) {
					continue;
				}
				for (Object value : kb.values(item)) {
					if (refersToDeletion(value)) {
						throw new TopLogicException(ResKey.text("Cannot delete: '" + item.getWrapper()
							+ "' still references an object to delete."));
					}
				}
			}
		}
	}

	private boolean refersToDeletion(Object value) {
		if (value instanceof Collection<?> many) {
			return many.stream().anyMatch(this::refersToDeletion);
		}
		return value instanceof KnowledgeItem item && _deletions.contains(item);
	}
}
