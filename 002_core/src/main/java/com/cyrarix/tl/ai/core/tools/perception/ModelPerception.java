package com.cyrarix.tl.ai.core.tools.perception;

import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;

/**
 * What a model can perceive, as its entry in the model catalogue tells.
 *
 * @param model
 *        The name of the model.
 * @param info
 *        Its catalogue entry, or <code>null</code> if the catalogue has none.
 */
public record ModelPerception(String model, ModelInfo info) {

	/**
	 * Whether the model perceives the given modality. The catalogue names one capability for
	 * images and documents alike.
	 */
	public PerceptionSupport support(Modality modality) {
		if (info == null || info.capabilities() == null) {
			return PerceptionSupport.UNKNOWN;
		}
		return info.capabilities().attachment() ? PerceptionSupport.SUPPORTED : PerceptionSupport.UNSUPPORTED;
	}

}
