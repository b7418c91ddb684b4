package com.cyrarix.tl.ai.core.binding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of every {@link ThreadLocalBinding}.
 *
 * <p>
 * Bindings register themselves here when they are constructed, so that {@link BindingSnapshot} can
 * carry all of them across an asynchronous boundary without the snapshot having to know any of them
 * by name.
 */
public final class BindingRegistry {

	/**
	 * Copy-on-write so a snapshot can iterate while another thread constructs and registers a
	 * binding, without locking or a concurrent-modification failure.
	 */
	private static final List<ThreadLocalBinding<?>> BINDINGS = new CopyOnWriteArrayList<>();

	private BindingRegistry() {
		// Static registry.
	}

	static void register(ThreadLocalBinding<?> binding) {
		BINDINGS.add(binding);
	}

	static List<ThreadLocalBinding<?>> all() {
		return BINDINGS;
	}
}
