/*
 * Stand-in for the host framework's reference (an attribute with objects as values).
 */
package com.cyrarix.model;

/**
 * An attribute whose values are objects.
 */
public interface TLReference extends TLStructuredTypePart {

	/** Whether the referenced objects are parts of the owner. */
	boolean isComposite();

	/** Whether this reference is the inverse of its opposite and stores nothing itself. */
	boolean isBackwards();

	/** The reference in the other direction, or null. */
	TLReference getOpposite();
}
