package com.cyrarix.tl.ai.eval;

/**
 * Brings the data a scenario works on back to its seeded state; called before every repeat.
 */
@FunctionalInterface
public interface EvalFixture {

	/**
	 * Seeds the data anew.
	 */
	void seed() throws Exception;

}
