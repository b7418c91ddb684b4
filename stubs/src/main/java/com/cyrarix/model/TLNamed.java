/*
 * Stand-in for the host framework's model object with a name.
 */
package com.cyrarix.model;

/**
 * An object with a <code>name</code> attribute.
 */
public interface TLNamed extends TLObject {

	/** The name. */
	default String getName() {
		return (String) tValueByName("name");
	}

	/** Sets the name. */
	default void setName(String name) {
		tUpdateByName("name", name);
	}
}
