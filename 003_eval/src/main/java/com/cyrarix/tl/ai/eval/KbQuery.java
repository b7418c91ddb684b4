package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.TagName;

/**
 * Runs a TL-Script expression and expects its printed value to equal {@link #getExpected()}.
 */
@TagName(KbQuery.TAG_NAME)
public interface KbQuery extends Expectation {

	/** Configuration name of {@link #getExpression()}. */
	String EXPRESSION = "expression";

	/** Configuration name of {@link #getExpected()}. */
	String EXPECTED = "expected";

	/** The tag name of this element. */
	String TAG_NAME = "kb-query";

	/**
	 * The TL-Script expression.
	 */
	@Name(EXPRESSION)
	@Mandatory
	String getExpression();

	/**
	 * The value the expression must print.
	 */
	@Name(EXPECTED)
	@Mandatory
	String getExpected();

}
