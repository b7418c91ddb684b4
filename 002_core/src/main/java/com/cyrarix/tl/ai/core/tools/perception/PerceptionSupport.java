package com.cyrarix.tl.ai.core.tools.perception;

/**
 * Whether a model can perceive a {@link Modality}.
 */
public enum PerceptionSupport {

	/** The model catalogue says the model perceives it. */
	SUPPORTED,

	/** The model catalogue says the model does not perceive it. */
	UNSUPPORTED,

	/** The model catalogue does not know the model. */
	UNKNOWN;

	/**
	 * Whether content of this modality may be shown to the model: unless it is known not to
	 * perceive it.
	 */
	public boolean permitted() {
		return this != UNSUPPORTED;
	}

}
