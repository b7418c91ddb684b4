package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;

/**
 * One line a scenario checks after its run; the element's tag chooses the kind ({@link ToolSequence},
 * {@link KbQuery}, {@link Presented}, {@link JudgeExpectation}, {@link CitationExpectation}).
 */
public interface Expectation extends ConfigurationItem {

	/** Configuration name of {@link #getLabel()}. */
	String LABEL = "label";

	/**
	 * The name of the line in reports, or {@code null} for the name of its kind.
	 */
	@Name(LABEL)
	@Nullable
	String getLabel();

}
