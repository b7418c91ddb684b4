/*
 * Stand-in for the host framework's outermost test setup: runs a suite with the application
 * configuration (the layers on the class path) and a thread context, and stops all modules the suite
 * started afterwards.
 */
package test.com.top_logic.basic;

import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.util.TLContext;

import junit.extensions.TestSetup;
import junit.framework.Test;

/**
 * Runs a test with the module system set up.
 */
public class ModuleTestSetup extends TestSetup {

	private ModuleTestSetup(Test test) {
		super(test);
	}

	/** The test, run with the module system set up. */
	public static Test setupModule(Test test) {
		return new ModuleTestSetup(test);
	}

	/**
	 * Gives the current thread a session without a person, if it has none. The application
	 * configuration is read by the module system when it is first used.
	 */
	public static void bootstrap() {
		if (ThreadContextManager.getSubSession() == null) {
			ThreadContextManager.setSubSession(new TLContext(null));
		}
	}

	@Override
	protected void setUp() throws Exception {
		bootstrap();
	}

	@Override
	protected void tearDown() throws Exception {
		ModuleUtil.INSTANCE.shutDownAll();
	}
}
