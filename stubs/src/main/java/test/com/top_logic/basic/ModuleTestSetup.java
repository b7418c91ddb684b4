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

	private boolean _bound;

	/**
	 * Gives the current thread a session without a person, if it has none. The application
	 * configuration is read by the module system when it is first used.
	 *
	 * @return Whether a session was bound, to be unbound by {@link #unbind(boolean)}.
	 */
	public static boolean bootstrap() {
		if (ThreadContextManager.getSubSession() != null) {
			return false;
		}
		ThreadContextManager.setSubSession(new TLContext(null));
		return true;
	}

	/** Unbinds the session that {@link #bootstrap()} bound. */
	public static void unbind(boolean bound) {
		if (bound) {
			ThreadContextManager.setSubSession(null);
		}
	}

	@Override
	protected void setUp() throws Exception {
		_bound = bootstrap();
	}

	@Override
	protected void tearDown() throws Exception {
		ModuleUtil.INSTANCE.shutDownAll();
		unbind(_bound);
	}
}
