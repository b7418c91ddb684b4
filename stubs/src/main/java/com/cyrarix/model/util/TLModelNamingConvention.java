/*
 * Stand-in for the host framework's naming of the resource keys of model parts.
 */
package com.cyrarix.model.util;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLModelPart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.annotate.TLI18NKey;

/**
 * Resource keys of model parts: <code>tl.model.</code> followed by the qualified name.
 */
public final class TLModelNamingConvention {

	private TLModelNamingConvention() {
	}

	/** The key of the given model part, or the one its {@link TLI18NKey} annotation names. */
	public static ResKey modelKey(TLModelPart part) {
		TLI18NKey annotation = part.getAnnotation(TLI18NKey.class);
		return annotation != null ? annotation.getValue() : ResKey.forKey("tl.model." + TLModelUtil.qualifiedName(part));
	}

	/** The label key of the type. */
	public static ResKey getTypeLabelKey(TLType type) {
		return modelKey(type);
	}

	/** The label key of the classifier. */
	public static ResKey resourceKey(TLClassifier classifier) {
		return modelKey(classifier);
	}

	/** The label key of the classifier. */
	public static ResKey classifierKey(TLClassifier classifier) {
		return modelKey(classifier);
	}
}
