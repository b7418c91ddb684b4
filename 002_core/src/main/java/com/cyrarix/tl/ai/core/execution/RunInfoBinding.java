package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.tool.api.RunInfo;

/**
 * The run that works on the current thread.
 */
public final class RunInfoBinding {

	private static final ThreadLocalBinding<RunInfo> RUN = new ThreadLocalBinding<>();

	private RunInfoBinding() {
		// Utility class.
	}

	/**
	 * The current run; {@link RunInfo#UNKNOWN} outside a run.
	 */
	public static RunInfo current() {
		RunInfo run = RUN.get();
		return run == null ? RunInfo.UNKNOWN : run;
	}

	/**
	 * Binds the run to the current thread until the handle is closed.
	 */
	public static ThreadLocalBinding<RunInfo>.Handle bind(RunInfo run) {
		return RUN.bind(run);
	}

}
