package com.cyrarix.tl.ai.core.tools.context;

import com.cyrarix.tl.ai.core.agent.ExecutionMode;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads and saves the application context, the text every agent of the application is told about
 * it, in the {@link ApplicationContextSource autoconf files} of the {@link DevelopmentWorkspace}.
 */
public class ApplicationContextTool {

	/** The languages the saved text is given in. */
	private static final List<String> LANGUAGES = List.of("en");

	/**
	 * The application context as it is saved in the sources.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "workspace", marking = AnswerMarking.NONE,
		description = "Read the application context: what every agent of this application is told about it"
			+ " in its system prompt, as saved in the application's configuration.")
	public String readApplicationContext() throws IOException {
		Path webapp = DevelopmentWorkspace.webapp();
		if (webapp == null) {
			return "There are no sources of the application here; the application context is read and saved"
				+ " only in the development environment.";
		}
		ApplicationContextSource source = new ApplicationContextSource(webapp);
		ApplicationContextSource.Found found = source.read();
		if (found == null || found.texts().isEmpty()) {
			return "No application context has been written yet.";
		}
		return "The application context in " + source.display(found.file()) + ":\n\n"
			+ found.texts().values().iterator().next();
	}

	/**
	 * Saves the application context into the sources.
	 */
	@ToolMethod(mode = ToolMode.STRUCTURAL, group = "workspace", marking = AnswerMarking.NONE,
		unavailable = "noWorkspace",
		description = "Save the application context (Markdown) into the application's configuration,"
			+ " replacing the one saved before. It reaches the agents after the application is restarted.")
	public String saveApplicationContext(
			@P("The whole application context in Markdown.")
			String text) throws IOException {
		ApplicationContextSource source = new ApplicationContextSource(DevelopmentWorkspace.webapp());
		ApplicationContextSource.Saved saved = source.save(text, LANGUAGES);
		String files = saved.files().stream().map(source::display).collect(Collectors.joining(", "));
		return "Saved the application context to " + files + (saved.created() ? " (a new file)" : "")
			+ ". It takes effect when the application is restarted; commit the file so that it stays.";
	}

	/**
	 * Why the context cannot be saved in the run, or <code>null</code>.
	 */
	protected String noWorkspace(ToolExecutionContext context) {
		boolean development = context instanceof ToolContext tools
			&& tools.security().executionMode() == ExecutionMode.DEVELOPMENT;
		if (!development || DevelopmentWorkspace.webapp() == null) {
			return "saveApplicationContext writes into the application's sources, so it is only offered in the"
				+ " development environment.";
		}
		return null;
	}
}
