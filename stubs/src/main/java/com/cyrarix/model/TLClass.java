/*
 * Stand-in for the host framework's model class.
 */
package com.cyrarix.model;

import java.util.Collection;
import java.util.List;

/**
 * A class of objects, with generalizations.
 */
public interface TLClass extends TLStructuredType {

	/** Whether no object of exactly this class can be created. */
	boolean isAbstract();

	/** Whether no class can specialize this one. */
	boolean isFinal();

	/** The direct super classes. */
	List<TLClass> getGeneralizations();

	/** The direct sub classes. */
	Collection<TLClass> getSpecializations();
}
