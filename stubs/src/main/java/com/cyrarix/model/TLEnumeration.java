/*
 * Stand-in for the host framework's enumeration type.
 */
package com.cyrarix.model;

import java.util.List;

/**
 * A type with a fixed list of classifiers.
 */
public interface TLEnumeration extends TLType {

	/** The classifiers in their order. */
	List<TLClassifier> getClassifiers();

	/** The classifier of the given name, or null. */
	TLClassifier getClassifier(String name);
}
