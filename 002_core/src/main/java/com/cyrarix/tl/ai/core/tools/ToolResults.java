package com.cyrarix.tl.ai.core.tools;

import com.cyrarix.basic.Logger;

import de.haumacher.msgbuf.data.DataObject;
import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Turns the structured response of a tool operation into the tool's text result.
 */
public final class ToolResults {

	private ToolResults() {
		// Utility class.
	}

	/**
	 * Runs the logic and gives its response as JSON; a failure gives the error prefix followed by
	 * the failure's message.
	 *
	 * @param tool
	 *        The tool class, for the log.
	 * @param operation
	 *        The operation, for the log.
	 * @param args
	 *        The arguments of the call, for the log.
	 */
	public static String invoke(Class<?> tool, String operation, Map<String, Object> args, String errorPrefix,
			Callable<? extends DataObject> logic) {
		try {
			DataObject response = logic.call();
			StringW out = new StringW();
			response.writeTo(new JsonWriter(out));
			return out.toString();
		} catch (Exception ex) {
			Logger.info(tool.getSimpleName() + "." + operation + " failed with " + args + ": " + ex.getMessage(), tool);
			String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
			return errorPrefix + message;
		}
	}

}
