/*
 * Stand-in for the host framework's column types.
 */
package com.cyrarix.basic.sql;

/**
 * The type of a stored column.
 */
public enum DBType {
	BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL, DATE, DATETIME, TIME, STRING, CLOB, CHAR, BLOB, ID;
}
