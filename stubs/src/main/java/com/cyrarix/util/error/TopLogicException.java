/*
 * Stand-in for the host framework's application error with a resource key.
 */
package com.cyrarix.util.error;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.util.Resources;

/**
 * An error whose message is a {@link ResKey}.
 */
public class TopLogicException extends RuntimeException {

	private final ResKey _errorKey;

	/** Creates the error with the given key. */
	public TopLogicException(ResKey errorKey) {
		this(errorKey, null);
	}

	/** Creates the error with the given key and cause. */
	public TopLogicException(ResKey errorKey, Throwable cause) {
		super(Resources.getInstance().getString(errorKey), cause);
		_errorKey = errorKey;
	}

	/** The key of the message. */
	public ResKey getErrorKey() {
		return _errorKey;
	}
}
