/*
 * Stand-in for the host framework's access to the display annotations of model parts.
 */
package com.cyrarix.model.annotate;

import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.provider.DefaultProvider;

/**
 * Reads display annotations.
 */
public final class DisplayAnnotations {

	private DisplayAnnotations() {
	}

	/** The provider of the attribute's default value, or null. */
	public static DefaultProvider getDefaultProvider(TLStructuredTypePart part) {
		return part.getAnnotation(DefaultProvider.class);
	}
}
