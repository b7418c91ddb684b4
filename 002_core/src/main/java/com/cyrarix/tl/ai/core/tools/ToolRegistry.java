package com.cyrarix.tl.ai.core.tools;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import java.util.List;
import java.util.function.Predicate;

/**
 * The tools of an agent run: lookup, the schemas offered to the model, and execution.
 */
public interface ToolRegistry {

	/**
	 * The tool of the given name, {@code null} if there is none.
	 */
	Tool getTool(String name);

	/**
	 * The schemas of the tools the filter accepts, in a stable order.
	 */
	List<ToolSchema> toolSchemas(Predicate<Tool> filter);

	/**
	 * How many of the first {@link #toolSchemas(Predicate) schemas} stay the same from turn to turn.
	 */
	int stableToolCount(Predicate<Tool> filter);

	/**
	 * The skills loaded into the run so far.
	 */
	List<String> loadedSkills();

	/**
	 * Executes the call; a failure of the tool becomes a failed result, never an exception.
	 */
	ToolResultMessage execute(ToolCall call, ToolContext context);

	/**
	 * Tells the registry that the conversation was compacted.
	 */
	void historyCompacted();

}
