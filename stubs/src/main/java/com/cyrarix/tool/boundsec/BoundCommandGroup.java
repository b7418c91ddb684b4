/*
 * Stand-in for the host framework's group of commands that a right is granted for.
 */
package com.cyrarix.tool.boundsec;

/**
 * An operation that rights are granted for, such as READ.
 */
public interface BoundCommandGroup {

	/** The name of the operation. */
	String getID();
}
