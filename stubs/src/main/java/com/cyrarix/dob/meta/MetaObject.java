/*
 * Stand-in for the host framework's description of a table of the knowledge base.
 */
package com.cyrarix.dob.meta;

/**
 * A table of the knowledge base.
 */
public interface MetaObject {

	/** The table name. */
	String getName();
}
