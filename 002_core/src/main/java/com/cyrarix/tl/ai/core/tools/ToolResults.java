package com.cyrarix.tl.ai.core.tools;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.tools.util.DataClassSerializer;

import de.haumacher.msgbuf.data.DataObject;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the logic of a tool that answers with a message object, and turns its result or failure
 * into the JSON text that the tool returns.
 */
public final class ToolResults {

	private ToolResults() {
	}

	/**
	 * Runs the logic and answers its result as JSON; a failure is logged with the arguments and
	 * answered as <code>{"error": errorPrefix + message}</code>.
	 *
	 * @param tool
	 *        The tool class, for the log.
	 * @param operation
	 *        The operation, for the log.
	 * @param args
	 *        The arguments of the call, for the log.
	 * @param errorPrefix
	 *        The text before the message of a failure.
	 * @param logic
	 *        Computes the answer.
	 */
	public static String invoke(Class<?> tool, String operation, Map<String, Object> args, String errorPrefix,
			Callable<? extends DataObject> logic) {
		try {
			return DataClassSerializer.toJson(logic.call(), tool, operation);
		} catch (Exception ex) {
			Logger.error(operation + " failed with arguments " + args + ": " + ex.getMessage(), ex, tool);
			String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
			return DataClassSerializer.errorToJson(errorPrefix + message, tool, operation);
		}
	}
}
