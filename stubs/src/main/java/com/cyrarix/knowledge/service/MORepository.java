/*
 * Stand-in for the host framework's repository of tables.
 */
package com.cyrarix.knowledge.service;

import com.cyrarix.dob.meta.MetaObject;

/**
 * The tables of the knowledge base.
 */
public interface MORepository {

	/** The table of the given name, or null. */
	MetaObject getTypeOrNull(String name);
}
