/*
 * Stand-in for the host framework's model module.
 */
package com.cyrarix.model;

import java.util.Collection;

/**
 * A named group of types.
 */
public interface TLModule extends TLModelPart {

	/** The types of this module. */
	Collection<TLType> getTypes();

	/** The type of the given name, or null. */
	TLType getType(String name);

	/** The classes of this module. */
	Collection<TLClass> getClasses();

	/** The model this module belongs to. */
	TLModel getModel();
}
