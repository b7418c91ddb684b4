/*
 * Stand-in for the host framework's test setup that gives a suite one knowledge base.
 */
package test.com.top_logic.knowledge;

import com.cyrarix.knowledge.service.PersistencyLayer;

import junit.framework.Test;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Runs a suite with a fresh knowledge base.
 */
public final class KBSetup {

	private KBSetup() {
	}

	/** The test, run with one knowledge base. */
	public static Test getSingleKBTest(Test test) {
		return ServiceTestSetup.createSetup(test, PersistencyLayer.Module.INSTANCE);
	}
}
