package com.cyrarix.tl.ai.core.tools.perception;

/**
 * A kind of content a model may perceive.
 *
 * <p>
 * Each modality knows the name under which the model catalogue describes it.
 * </p>
 */
public enum Modality {

	/**
	 * Pixel content of any image format.
	 */
	IMAGE("image"),

	/**
	 * A PDF document.
	 */
	PDF("pdf");

	/**
	 * This name must match the key the catalogue uses for the modality.
	 */
	private final String _catalogName;

	private Modality(String catalogName) {
		_catalogName = catalogName;
	}

	/**
	 * The name listed in the model catalogue for this modality.
	 */
	public String catalogName() {
		return _catalogName;
	}
}
