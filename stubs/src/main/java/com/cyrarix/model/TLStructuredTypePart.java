/*
 * Stand-in for the host framework's attribute of a structured type.
 */
package com.cyrarix.model;

/**
 * A property or reference of a type.
 */
public interface TLStructuredTypePart extends TLModelPart {

	/** The type that declares this attribute. */
	TLStructuredType getOwner();

	/** The type of the values. */
	TLType getType();

	/** Whether a value is required. */
	boolean isMandatory();

	/** Whether the attribute holds a collection. */
	boolean isMultiple();

	/** Whether the collection keeps an order. */
	boolean isOrdered();

	/** Whether the collection may hold a value twice. */
	boolean isBag();

	/** Whether the value is computed. */
	boolean isDerived();

	/** Whether the attribute is abstract. */
	boolean isAbstract();

	/** Whether the attribute overrides an inherited one. */
	boolean isOverride();

	/** How the value is stored. */
	StorageImplementation getStorageImplementation();

	/**
	 * How an attribute is stored.
	 */
	interface StorageImplementation {

		/** Whether the stored value cannot be set. */
		boolean isReadOnly();
	}
}
