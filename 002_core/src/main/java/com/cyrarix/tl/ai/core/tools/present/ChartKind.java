package com.cyrarix.tl.ai.core.tools.present;

/**
 * The kind of a chart that {@link PresentTool present} draws.
 */
public enum ChartKind {

	/** Bars, one per label. */
	BAR,

	/** A line through the values. */
	LINE,

	/** A pie, one slice per label. */
	PIE;

}
