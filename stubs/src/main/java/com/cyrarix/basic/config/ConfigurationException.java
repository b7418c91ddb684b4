/*
 * Stand-in for the host framework's checked error of reading or resolving a configuration.
 */
package com.cyrarix.basic.config;

/**
 * A configuration cannot be read or resolved.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
