/*
 * Stand-in for the host framework's mapping between stored and application values of a primitive.
 */
package com.cyrarix.model.access;

/**
 * The values of a primitive type in the application.
 *
 * @param <T>
 *        The application type.
 */
public interface StorageMapping<T> {

	/** The class of the application's values. */
	Class<?> getApplicationType();

	/** The application value of the given value (numbers are converted to the application type). */
	Object getBusinessObject(Object value);

	/** Whether the value is one of this type (null is). */
	boolean isCompatible(Object value);
}
