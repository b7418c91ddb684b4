package com.cyrarix.tl.ai.core.tools.memory;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;

/**
 * The consent of the turn which is currently executed.
 *
 * <p>
 * The consent is bound to the current thread, so that the memory tool reads it from there instead
 * of taking it as an argument.
 * </p>
 */
public class MemoryConsentBinding {

	private static final ThreadLocalBinding<MemoryConsent> CONSENT = new ThreadLocalBinding<>();

	private MemoryConsentBinding() {
		// Utility class.
	}

	/**
	 * Binds the given consent, or keeps an already bound one, until the returned binding is
	 * closed.
	 */
	public static Binding bindIfAbsent(MemoryConsent consent) {
		MemoryConsent current = CONSENT.get();
		// An outer binding wins, so a nested run inside the same turn keeps the consent, and the
		// answers recorded in it, of the turn that began it.
		return new Binding(CONSENT.bind(current != null ? current : consent));
	}

	public static MemoryConsent get() {
		return CONSENT.get();
	}

	/**
	 * With nothing bound, consent is never granted.
	 */
	public static boolean granted() {
		MemoryConsent consent = CONSENT.get();
		return consent != null && consent.granted();
	}

	/**
	 * Records a question and the user's answer to it at the bound consent, if there is one.
	 */
	public static void recordAnswer(String question, String answer) {
		MemoryConsent consent = CONSENT.get();
		if (consent != null) {
			consent.recordAnswer(question, answer);
		}
	}

	/**
	 * The caller must close this in the same thread, for example with try-with-resources, so that
	 * a later turn on a pooled thread does not inherit the consent.
	 */
	public static final class Binding implements AutoCloseable {

		private final ThreadLocalBinding<MemoryConsent>.Handle _handle;

		Binding(ThreadLocalBinding<MemoryConsent>.Handle handle) {
			_handle = handle;
		}

		@Override
		public void close() {
			_handle.close();
		}
	}
}
