/*
 * Stand-in for the host framework's unchecked error of an unusable configuration.
 */
package com.cyrarix.basic;

import com.cyrarix.basic.util.ResKey;

/**
 * A configuration that cannot be used.
 */
public class ConfigurationError extends RuntimeException {

	public ConfigurationError(ResKey message) {
		super(String.valueOf(message));
	}

	public ConfigurationError(ResKey message, Throwable cause) {
		super(String.valueOf(message), cause);
	}

	public ConfigurationError(String message) {
		super(message);
	}

	public ConfigurationError(String message, Throwable cause) {
		super(message, cause);
	}
}
