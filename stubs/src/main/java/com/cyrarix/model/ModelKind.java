/*
 * Stand-in for the host framework's kinds of model parts.
 */
package com.cyrarix.model;

/**
 * What a model part is.
 */
public enum ModelKind {
	/** A module. */
	MODULE,
	/** A class. */
	CLASS,
	/** An association type. */
	ASSOCIATION,
	/** An enumeration. */
	ENUMERATION,
	/** A primitive data type. */
	DATATYPE,
	/** A classifier of an enumeration. */
	CLASSIFIER,
	/** A property. */
	PROPERTY,
	/** A reference. */
	REFERENCE;
}
