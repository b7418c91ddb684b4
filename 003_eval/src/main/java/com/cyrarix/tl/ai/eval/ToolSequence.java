package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.TagName;

import java.util.List;

/**
 * Which tool calls the run had to make or avoid, and how many it may make.
 */
@TagName(ToolSequence.TAG_NAME)
public interface ToolSequence extends Expectation {

	/** Configuration name of {@link #getRequired()}. */
	String REQUIRED = "required";

	/** Configuration name of {@link #getForbidden()}. */
	String FORBIDDEN = "forbidden";

	/** Configuration name of {@link #getMaxCalls()}. */
	String MAX_CALLS = "max-calls";

	/** The tag name of this element. */
	String TAG_NAME = "tool-sequence";

	/**
	 * The calls that must have happened at least once, comma-separated.
	 */
	@Name(REQUIRED)
	@Format(CommaSeparatedStrings.class)
	List<String> getRequired();

	/**
	 * The calls that must not have happened, comma-separated.
	 */
	@Name(FORBIDDEN)
	@Format(CommaSeparatedStrings.class)
	List<String> getForbidden();

	/**
	 * A cap on the number of tool calls.
	 */
	@Name(MAX_CALLS)
	int getMaxCalls();

}
