/*
 * Stand-in for the host framework's classifier of an enumeration.
 */
package com.cyrarix.model;

/**
 * A value of an enumeration.
 */
public interface TLClassifier extends TLModelPart {

	/** The enumeration. */
	TLEnumeration getOwner();

	/** The position in the enumeration. */
	int getIndex();

	/** Whether this is the default value. */
	boolean isDefault();
}
