/*
 * Stand-in for the host framework's kind of a config property.
 */
package com.cyrarix.basic.config;

/**
 * What a property holds.
 */
public enum PropertyKind {
	/** A value written as text: numbers, strings, enums. */
	PLAIN,
	/** A value of another type written as text through a format, e.g. a class or a list of strings. */
	COMPLEX,
	/** A nested configuration item. */
	ITEM,
	/** A list of values or items. */
	LIST,
	/** An array of values or items. */
	ARRAY,
	/** A map of items, keyed by a property of the items. */
	MAP;
}
