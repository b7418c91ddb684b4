/*
 * Stand-in for the host framework's model annotation that names the display group of a module.
 */
package com.cyrarix.model.annotate;

/**
 * The display group of a module.
 */
@FunctionalInterface
public interface TLModuleDisplayGroup {

	/** The group name. */
	String getValue();
}
