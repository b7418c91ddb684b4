/*
 * Stand-in for the host framework's standard command groups.
 */
package com.cyrarix.tool.boundsec.simple;

import com.cyrarix.tool.boundsec.BoundCommandGroup;

/**
 * A command group given by its name.
 */
public record SimpleBoundCommandGroup(String getID) implements BoundCommandGroup {

	/** Reading objects. */
	public static final SimpleBoundCommandGroup READ = new SimpleBoundCommandGroup("READ");

	/** Changing objects. */
	public static final SimpleBoundCommandGroup WRITE = new SimpleBoundCommandGroup("WRITE");

	/** Creating objects. */
	public static final SimpleBoundCommandGroup CREATE = new SimpleBoundCommandGroup("CREATE");

	/** Deleting objects. */
	public static final SimpleBoundCommandGroup DELETE = new SimpleBoundCommandGroup("DELETE");
}
