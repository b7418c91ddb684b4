/*
 * Stand-in for the host framework's resource key that takes two arguments.
 */
package com.cyrarix.basic.util;

/**
 * A bundle key whose text has the arguments <code>{0}</code> and <code>{1}</code>.
 */
public class ResKey2 {

	private final String _key;

	/** Creates the key of the given name. */
	public ResKey2(String key) {
		_key = key;
	}

	/** The key with the given arguments filled in. */
	public ResKey fill(Object arg1, Object arg2) {
		return ResKey.fill(_key, arg1, arg2);
	}

	@Override
	public String toString() {
		return _key;
	}
}
