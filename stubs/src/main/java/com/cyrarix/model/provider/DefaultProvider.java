/*
 * Stand-in for the host framework's provider of the default value of an attribute.
 */
package com.cyrarix.model.provider;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;

/**
 * Computes the value an attribute gets when its object is created.
 */
public interface DefaultProvider {

	/** The default value for a new object in the given container. */
	Object createDefault(TLObject container, TLStructuredTypePart part);

	/** Whether the default can be computed only within the creating transaction. */
	boolean isComputedInTransaction();
}
