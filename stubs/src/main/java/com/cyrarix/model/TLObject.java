/*
 * Stand-in for the host framework's model object (an interface, so that tests can proxy it).
 */
package com.cyrarix.model;

public interface TLObject {
	// Members are added by the model stand-in.
}
