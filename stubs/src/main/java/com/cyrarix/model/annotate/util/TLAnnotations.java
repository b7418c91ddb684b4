/*
 * Stand-in for the host framework's access to the storage annotations of model classes.
 */
package com.cyrarix.model.annotate.util;

import com.cyrarix.model.TLClass;
import com.cyrarix.model.impl.TLModelImpl;

/**
 * Reads storage annotations.
 */
public final class TLAnnotations {

	/** The table of classes without a table of their own. */
	public static final String GENERIC_TABLE = "GenericObject";

	private TLAnnotations() {
	}

	/** The table that stores the objects of the class. */
	public static String getTable(TLClass type) {
		return ((TLModelImpl.ClassImpl) type).getTable();
	}
}
