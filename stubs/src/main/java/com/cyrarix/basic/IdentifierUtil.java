/*
 * Stand-in for the host framework's identifiers of stored objects: the stand-in's are numbers.
 */
package com.cyrarix.basic;

/**
 * Parses object identifiers.
 */
public final class IdentifierUtil {

	private IdentifierUtil() {
	}

	/** The identifier of the external form, or null if it is none. */
	public static Long fromExternalForm(String externalForm) {
		try {
			return Long.valueOf(externalForm.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
