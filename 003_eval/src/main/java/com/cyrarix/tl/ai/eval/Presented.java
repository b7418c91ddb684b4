package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.TagName;
import com.cyrarix.basic.config.annotation.defaults.NullDefault;
import com.cyrarix.tl.ai.core.tools.present.ChartKind;
import com.cyrarix.tl.ai.core.tools.present.PresentAs;

/**
 * Checks something the run presented instead of saying it.
 */
@TagName(Presented.TAG_NAME)
public interface Presented extends Expectation {

	/** The tag name of this element. */
	String TAG_NAME = "presented";

	/** Configuration name of {@link #getAs()}. */
	String AS = "as";

	/** Configuration name of {@link #getChartKind()}. */
	String CHART_KIND = "chart-kind";

	/** Configuration name of {@link #getExpression()}. */
	String EXPRESSION = "expression";

	/** Configuration name of {@link #getExpected()}. */
	String EXPECTED = "expected";

	/**
	 * Which shape the presentation has to take, or {@code null}.
	 */
	@Name(AS)
	@Nullable
	@NullDefault
	PresentAs getAs();

	/**
	 * The kind of chart the presentation has to use, or {@code null}.
	 */
	@Name(CHART_KIND)
	@Nullable
	@NullDefault
	ChartKind getChartKind();

	/**
	 * The TL-Script expression.
	 */
	@Name(EXPRESSION)
	@Mandatory
	String getExpression();

	/**
	 * The value the expression must print for the line to pass.
	 */
	@Name(EXPECTED)
	@Mandatory
	String getExpected();

}
