package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.TagName;
import com.cyrarix.basic.config.annotation.defaults.DoubleDefault;

/**
 * Grades the run against a <em>rubric</em> with a second model ({@code judge-model} and
 * {@code judge-provider} on the {@code <eval>}), which decides each criterion.
 *
 * <p>
 * The rubric is a plain list, one criterion per line. {@link #getPassRatio()} is the share that
 * must be met for the line to pass.
 * </p>
 */
@TagName(JudgeExpectation.TAG_NAME)
public interface JudgeExpectation extends Expectation {

	/** Configuration name of {@link #getRubric()}. */
	String RUBRIC = "rubric";

	/** Configuration name of {@link #getReference()}. */
	String REFERENCE = "reference";

	/** Configuration name of {@link #getPassRatio()}. */
	String PASS_RATIO = "pass-ratio";

	/** The tag name of this element. */
	String TAG_NAME = "judge";

	/**
	 * The criteria, one per line; a leading {@code -} or {@code *} is taken off.
	 */
	@Name(RUBRIC)
	@Mandatory
	String getRubric();

	/**
	 * A reference answer to measure against, if the rubric speaks of specific facts.
	 */
	@Name(REFERENCE)
	@Nullable
	String getReference();

	/**
	 * The share of criteria that has to be met for the line to pass.
	 */
	@Name(PASS_RATIO)
	@DoubleDefault(1)
	double getPassRatio();

}
