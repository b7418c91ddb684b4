/*
 * Stand-in for the host framework's resource key that takes one argument.
 */
package com.cyrarix.basic.util;

/**
 * A bundle key whose text has one argument <code>{0}</code>.
 */
public class ResKey1 {

	private final String _key;

	/** Creates the key of the given name. */
	public ResKey1(String key) {
		_key = key;
	}

	/** The key with the given argument filled in. */
	public ResKey fill(Object arg) {
		return ResKey.fill(_key, arg);
	}

	@Override
	public String toString() {
		return _key;
	}
}
