/*
 * Stand-in for the host framework's model type.
 */
package com.cyrarix.model;

/**
 * A type of a module.
 */
public interface TLType extends TLModelPart {

	/** The module of this type. */
	TLModule getModule();
}
