/*
 * Stand-in for the host framework's property (an attribute with data values).
 */
package com.cyrarix.model;

/**
 * An attribute whose values are data or classifiers.
 */
public interface TLProperty extends TLStructuredTypePart {
	// All members are in TLStructuredTypePart.
}
