package com.cyrarix.tl.ai.core.tools.present;

/**
 * How {@link PresentTool present} draws a chart.
 *
 * @param kind
 *        The kind of chart, or <code>null</code> for {@link ChartKind#BAR}.
 * @param label
 *        For objects: a TL-Script function of one object giving its label.
 * @param value
 *        For objects: a TL-Script function of one object giving its value.
 */
public record ChartSpec(ChartKind kind, String label, String value) {/* data holder */}
