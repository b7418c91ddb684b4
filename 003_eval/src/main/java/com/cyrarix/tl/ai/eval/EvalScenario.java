package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.TagName;

import java.util.List;

/**
 * One task of an evaluation ({@code <scenario>}): the prompt, a reference solution, and what is
 * checked after each run.
 */
@TagName(EvalScenario.TAG_NAME)
public interface EvalScenario extends ConfigurationItem {

	/** The tag name of this element. */
	String TAG_NAME = "scenario";

	/** Configuration name of {@link #getRepeats()}. */
	String REPEATS = "repeats";

	/**
	 * The scenario's name, unique in its suite.
	 */
	@Name("id")
	@Mandatory
	String getId();

	/**
	 * What the user asks.
	 */
	@Name("prompt")
	@Mandatory
	String getPrompt();

	/**
	 * How a correct run goes, in words: the reference solution a scripted arm follows.
	 */
	@Name("oracle")
	@Nullable
	String getOracle();

	/**
	 * The arms that run the scenario, comma-separated; empty for all arms of the suite.
	 */
	@Name("arms")
	@Format(CommaSeparatedStrings.class)
	List<String> getArms();

	/**
	 * How often the scenario runs on each arm; {@code 0} for the suite's value.
	 */
	@Name(REPEATS)
	int getRepeats();

	/**
	 * What is checked after each run.
	 */
	@Name("expectations")
	List<Expectation> getExpectations();

}
