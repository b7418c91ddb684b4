/*
 * Stand-in for the host framework's application model.
 */
package com.cyrarix.model;

import java.util.Collection;

/**
 * All modules of the application.
 */
public interface TLModel {

	/** The modules. */
	Collection<TLModule> getModules();

	/** The module of the given name, or null. */
	TLModule getModule(String name);
}
