/*
 * Stand-in for the host framework's model annotation that marks an enumeration whose order has no
 * meaning.
 */
package com.cyrarix.model.config.annotation;

/**
 * Marks an enumeration whose classifier order has no meaning.
 */
public interface UnorderedEnum {
	// Marker.
}
