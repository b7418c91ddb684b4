/*
 * Stand-in for the host framework's factory of model objects: creates the stored item and its
 * wrapper of the class's implementation.
 */
package com.cyrarix.element.meta.kbbased;

import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;
import com.cyrarix.knowledge.service.db2.DBKnowledgeItem;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.model.impl.TLModelImpl;

/**
 * Creates objects of model classes; the generated factories of the modules extend it.
 */
public class AbstractElementFactory {

	/**
	 * Creates a new object of the given class in the current thread's transaction.
	 *
	 * @param type
	 *        The class, not abstract.
	 * @param context
	 *        The container of the new object, or null.
	 */
	public TLObject createObject(TLClass type, TLObject context) {
		if (type.isAbstract()) {
			throw new IllegalArgumentException("Cannot create an object of the abstract class " + type + ".");
		}
		DBKnowledgeItem item = ((DBKnowledgeBase) PersistencyLayer.getKnowledgeBase())
			.createItem(TLAnnotations.getTable(type));
		String implementation = ((TLModelImpl.ClassImpl) type).getImplementation();
		AttributedWrapper result;
		if (implementation == null) {
			result = new AttributedWrapper(item);
		} else {
			try {
				result = (AttributedWrapper) Class.forName(implementation, true, AbstractElementFactory.class.getClassLoader())
					.getConstructor(KnowledgeObject.class).newInstance(item);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Cannot create the wrapper " + implementation + " of " + type + ".", ex);
			}
		}
		result.initType(type, context);
		item.initWrapper(result);
		return result;
	}
}
