/*
 * Stand-in for the host framework's type with attributes.
 */
package com.cyrarix.model;

import java.util.Collection;

/**
 * A type with attributes.
 */
public interface TLStructuredType extends TLType {

	/** The attribute of the given name, inherited ones included, or null. */
	TLStructuredTypePart getPart(String name);

	/** All attributes, inherited ones included. */
	Collection<? extends TLStructuredTypePart> getAllParts();

	/** The attributes declared in this type. */
	Collection<? extends TLStructuredTypePart> getLocalParts();
}
