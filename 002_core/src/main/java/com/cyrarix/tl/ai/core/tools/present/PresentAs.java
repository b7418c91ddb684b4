package com.cyrarix.tl.ai.core.tools.present;

/**
 * The shape in which {@link PresentTool present} shows objects or data to the user.
 */
public enum PresentAs {

	/** A table, one row per object or label. */
	TABLE,

	/** A chart of values. */
	CHART,

	/** A form of a single object. */
	FORM;

}
