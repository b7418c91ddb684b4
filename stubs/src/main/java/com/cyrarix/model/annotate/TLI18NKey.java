/*
 * Stand-in for the host framework's model annotation giving the resource key of a part.
 */
package com.cyrarix.model.annotate;

import com.cyrarix.basic.util.ResKey;

/**
 * The resource key of a model part.
 */
@FunctionalInterface
public interface TLI18NKey {

	/** The key. */
	ResKey getValue();
}
