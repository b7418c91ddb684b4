/*
 * Stand-in for the host framework's resource keys of attributes.
 */
package com.cyrarix.model.util;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLStructuredTypePart;

/**
 * Resource keys of attributes.
 */
public final class TLModelI18N {

	private TLModelI18N() {
	}

	/** The label key of the attribute. */
	public static ResKey getI18NKey(TLStructuredTypePart part) {
		return TLModelNamingConvention.modelKey(part);
	}
}
