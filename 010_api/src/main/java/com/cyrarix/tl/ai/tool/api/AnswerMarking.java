package com.cyrarix.tl.ai.tool.api;

/**
 * Who marks the answer of a {@link ToolMethod}.
 * 
 * <p>
 * With FRAMEWORK, the framework wraps the answer text not already marked as data taken from
 * outside. With TOOL, the tool marks its answer itself. With NONE, the answer is not marked.
 * </p>
 */
public enum AnswerMarking {

	/**
	 * FRAMEWORK is the only value for which ReflectiveTool wraps an answer.
	 */
	FRAMEWORK, TOOL, NONE
}
