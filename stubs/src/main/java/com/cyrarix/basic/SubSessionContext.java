/*
 * Stand-in for the host framework's sub-session: the handle of a user session that a job can carry
 * to another thread. The stand-in's session is the TLContext with its person.
 */
package com.cyrarix.basic;

public class SubSessionContext {
	// The person lives in the TLContext subclass.
}
