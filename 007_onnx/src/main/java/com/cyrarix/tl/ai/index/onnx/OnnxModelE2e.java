package com.cyrarix.tl.ai.index.onnx;

import org.junit.Assume;

/**
 * Schalter für Tests mit einem echten Embedding-Modell.
 * 
 * <p>
 * Mit dem Schalter <code>tl.ai.index.model.e2e=true</code> sind sie scharf, ohne ihn werden sie
 * übersprungen.
 * </p>
 */
public class OnnxModelE2e {

	/** Der Schalter, mit dem die Modell-Tests scharf geschaltet werden. */
	public static final String ENABLED_PROPERTY = "tl.ai.index.model.e2e";

	/** Überspringt einen Modell-Test, wenn der Schalter fehlt. */
	public static void assumeEnabled() {
		// Boolean.getBoolean is true only for the exact text "true", ignoring case; a missing
		// property or any other value skips the test instead of failing it.
		Assume.assumeTrue("embedding model tests are off, enable with -D" + ENABLED_PROPERTY + "=true",
			Boolean.getBoolean(ENABLED_PROPERTY));
	}
}
