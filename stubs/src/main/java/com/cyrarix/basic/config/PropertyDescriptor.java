/*
 * Stand-in for the host framework's description of one config property.
 */
package com.cyrarix.basic.config;

public interface PropertyDescriptor {

	String getPropertyName();

	Class<?> getType();
}
