package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ModelSecurity;

/**
 * Finds the object that an id names, in the form <code>'TypeName:id'</code> in which tool answers
 * print it (see {@link com.cyrarix.tl.ai.core.security.ReadFilter#idOf(TLObject)}).
 */
public final class TidResolver {

	private static final String ID_PREFIX = "id:";

	private TidResolver() {
	}

	/**
	 * The object that the id names, if the user of the security may read it.
	 *
	 * @throws IllegalArgumentException For an id that is malformed or unknown, names no
	 *         model object, or names an object that may not be read. The message can be shown to
	 *         the language model: it does not tell an unknown object from one that may not be read.
	 */
	public static TLObject resolve(String id, ModelSecurity security) {
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException(TidDiagnostics.explain(id, TidDiagnostics.Types.NONE));
		}
		String key = id.strip();
		// The id as an answer shows it: "[id:Type:12]".
		if (key.startsWith("[") && key.endsWith("]")) {
			key = key.substring(1, key.length() - 1).strip();
		}
		if (key.startsWith(ID_PREFIX) && TidDiagnostics.wellFormed(key.substring(ID_PREFIX.length()))) {
			key = key.substring(ID_PREFIX.length());
		}
		if (!TidDiagnostics.wellFormed(key)) {
			throw new IllegalArgumentException(TidDiagnostics.explain(id, TidDiagnostics.Types.NONE));
		}
		String table = key.substring(0, key.lastIndexOf(':'));
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		if (kb.getMORepository().getTypeOrNull(table) == null) {
			throw new IllegalArgumentException(TidDiagnostics.explain(key, TidDiagnostics.Types.UNKNOWN_TYPE));
		}
		TLObject found = null;
		for (KnowledgeObject item : kb.getAllKnowledgeObjects(table)) {
			if (item.getObjectKey().asString().equals(key)) {
				found = item.getWrapper();
				break;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException(TidDiagnostics.explain(key, TidDiagnostics.Types.NONE));
		}
		if (found.tType() == null) {
			throw new IllegalArgumentException("'" + key + "' names no object of the application model.");
		}
		if (!found.tValid() || !security.canRead(found)) {
			throw new IllegalArgumentException(TidDiagnostics.explain(key, TidDiagnostics.Types.NONE));
		}
		return found;
	}
}
