/*
 * Stand-in for the host framework's resource provider of attributes.
 */
package com.cyrarix.model.resources;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelNamingConvention;

/**
 * Label keys of attributes.
 */
public final class TLTypePartResourceProvider {

	private TLTypePartResourceProvider() {
	}

	/** The label key of the attribute. */
	public static ResKey labelKey(TLStructuredTypePart part) {
		return TLModelNamingConvention.modelKey(part);
	}
}
