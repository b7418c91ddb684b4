/*
 * Stand-in for the host framework's test setup that starts services for a suite.
 */
package test.com.top_logic.basic.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.module.ModuleUtil;

import junit.extensions.TestSetup;
import junit.framework.Test;
import test.com.top_logic.basic.ModuleTestSetup;

/**
 * Starts the given modules (after their dependencies) before the suite and stops the modules it
 * started after it.
 */
public class ServiceTestSetup extends TestSetup {

	private final List<BasicRuntimeModule<?>> _modules;

	private final List<BasicRuntimeModule<?>> _started = new ArrayList<>();

	private ServiceTestSetup(Test test, List<BasicRuntimeModule<?>> modules) {
		super(test);
		_modules = modules;
	}

	/** The test, run with the given modules started. */
	public static ServiceTestSetup createSetup(Test test, BasicRuntimeModule<?>... modules) {
		return new ServiceTestSetup(test, List.of(modules));
	}

	/** The test, run with a thread context. */
	public static Test withThreadContext(Test test) {
		return new ServiceTestSetup(test, List.of());
	}

	private boolean _bound;

	@Override
	protected void setUp() throws Exception {
		_bound = ModuleTestSetup.bootstrap();
		List<BasicRuntimeModule<?>> before = ModuleUtil.INSTANCE.getStarted();
		for (BasicRuntimeModule<?> module : _modules) {
			ModuleUtil.INSTANCE.startUp(module);
		}
		_started.addAll(ModuleUtil.INSTANCE.getStarted());
		_started.removeAll(before);
	}

	@Override
	protected void tearDown() throws Exception {
		Collections.reverse(_started);
		for (BasicRuntimeModule<?> module : _started) {
			ModuleUtil.INSTANCE.shutDown(module);
		}
		_started.clear();
		ModuleTestSetup.unbind(_bound);
	}
}
