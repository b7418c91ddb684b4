/*
 * Stand-in for the host framework's enum whose constants are written by an external name.
 */
package com.cyrarix.basic.config;

/**
 * An enum constant that the configuration reads and writes by {@link #getExternalName()}.
 */
public interface ExternallyNamed {

	/** The name of the constant in configuration files. */
	String getExternalName();
}
