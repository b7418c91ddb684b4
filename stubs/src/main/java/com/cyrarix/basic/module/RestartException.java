/*
 * Stand-in for the host framework's error of a failed module restart.
 */
package com.cyrarix.basic.module;

/**
 * A module could not be restarted.
 */
public class RestartException extends Exception {

	public RestartException(String message, Throwable cause) {
		super(message, cause);
	}
}
