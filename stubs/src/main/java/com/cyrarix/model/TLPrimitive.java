/*
 * Stand-in for the host framework's primitive data type.
 */
package com.cyrarix.model;

import com.cyrarix.basic.sql.DBType;
import com.cyrarix.model.access.StorageMapping;

/**
 * A data type such as a string or a number.
 */
public interface TLPrimitive extends TLType {

	/** The column type, or null. */
	DBType getDBType();

	/** The mapping to the application's values. */
	StorageMapping<?> getStorageMapping();
}
