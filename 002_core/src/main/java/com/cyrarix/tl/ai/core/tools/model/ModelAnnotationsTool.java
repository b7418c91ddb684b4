/*
 * Lists the annotations of a model part named by its qualified name and, on request, those it
 * inherits. getCurrentAnnotations resolves the name and appends the part's own annotations with
 * append. When asked, it then appends the annotations of each part returned by inherited, marking
 * each with the part it came from. inherited walks the transitive generalizations of a class, or
 * of the class that owns an attribute.
 */
package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLModelPart;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations of the model's modules, types and attributes, such as the rule of a derived
 * attribute.
 */
public class ModelAnnotationsTool {

	/**
	 * The annotations that are in force on a module, type or attribute.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "model.read", concurrencySafe = true,
		description = "List the annotations in force on a module, type or attribute, e.g. the rule that"
			+ " computes a derived attribute.")
	public String getCurrentAnnotations(
			@P("The qualified name: 'module', 'module:Type' or 'module:Type#attribute'.")
			String targetRef,
			@P(value = "Whether to add the annotations of the generalizations, and of the attributes that"
				+ " an attribute overrides.", required = false)
			Boolean includeInherited) {
		// A name that resolves to null or to something that is no TLModelPart fails the instanceof
		// check and gives the error.
		if (!(TLModelUtil.resolveQualifiedName(targetRef) instanceof TLModelPart target)) {
			return "Error: there is no module, type or attribute '" + targetRef + "'.";
		}
		StringBuilder result = new StringBuilder("Annotations of " + targetRef + ":");
		// The target's own annotations are appended without a source; append returns how many it
		// added.
		int count = append(result, target, null);
		if (Boolean.TRUE.equals(includeInherited)) {
			for (TLModelPart inherited : inherited(target)) {
				count += append(result, inherited, TLModelUtil.qualifiedName(inherited));
			}
		}
		// When nothing was added, the header built so far is discarded and a short message is
		// returned instead.
		return count == 0 ? "No annotations on " + targetRef + "." : result.toString();
	}

	/**
	 * Each annotation is rendered by its toString, one per line. A non-null source adds an
	 * "inherited from" note.
	 */
	private static int append(StringBuilder result, TLModelPart part, String from) {
		int count = 0;
		for (Object annotation : part.getAnnotations()) {
			result.append("\n- ").append(annotation);
			if (from != null) {
				result.append(" (inherited from ").append(from).append(')');
			}
			count++;
		}
		return count;
	}

	/** The generalizations of a class, or the same attributes of the owner's generalizations. */
	private static List<TLModelPart> inherited(TLModelPart target) {
		List<TLModelPart> result = new ArrayList<>();
		// A class is used as it is; an attribute is replaced by its owner when that owner is a
		// class. A module or any other part yields an empty list.
		TLClass type = target instanceof TLClass clazz ? clazz
			: target instanceof TLStructuredTypePart part && part.getOwner() instanceof TLClass owner ? owner : null;
		if (type == null) {
			return result;
		}
		for (TLClass general : TLModelUtil.getTransitiveGeneralizations(type)) {
			// In the class case each generalization itself is taken. In the attribute case the
			// part of the same name is looked up, and generalizations without such a part are
			// skipped.
			TLModelPart inherited = target == type ? general : general.getPart(target.getName());
			if (inherited != null) {
				result.add(inherited);
			}
		}
		return result;
	}
}
