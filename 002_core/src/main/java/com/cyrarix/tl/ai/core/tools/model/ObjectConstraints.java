package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks the rules of the model on one object after its values are set.
 */
public final class ObjectConstraints {

	private ObjectConstraints() {
	}

	/**
	 * What breaks the model's rules on the object, in English; empty when the object keeps them.
	 *
	 * <p>
	 * Every mandatory attribute that is stored (not derived) needs a value: no <code>null</code>,
	 * no empty text and no empty collection.
	 * </p>
	 */
	public static List<String> violations(TLObject object) {
		List<String> result = new ArrayList<>();
		TLStructuredType type = object.tType();
		if (type == null) {
			return result;
		}
		for (TLStructuredTypePart part : type.getAllParts()) {
			if (!part.isMandatory() || part.isDerived()) {
				continue;
			}
			if (isEmpty(object.tValue(part))) {
				result.add("'" + part.getName() + "' is mandatory and has no value.");
			}
		}
		return result;
	}

	private static boolean isEmpty(Object value) {
		return value == null
			|| (value instanceof CharSequence text && text.toString().isBlank())
			|| (value instanceof Collection<?> many && many.isEmpty());
	}
}
