package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.citation.CitationMarkers;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

/**
 * Hands out the citation markers of a run: the model declares the source a statement rests on and
 * writes the returned number as {@code [n]} behind the statement. When the answer is final, the
 * markers are checked against what the run read (see
 * {@link com.cyrarix.tl.ai.core.citation.CitationValidator}).
 */
public class CiteTool {

	/**
	 * Declares a source and gives the marker to write behind the statement that rests on it.
	 */
	@ToolMethod(name = CitationMarkers.CITE_TOOL, mode = ToolMode.READ, group = "interaction",
		concurrencySafe = true, marking = AnswerMarking.NONE,
		description = "Declare the source a statement of your answer rests on. The answer is a number n: write"
			+ " [n] right behind the statement. Declare only sources you have read in this conversation: the id"
			+ " must occur in what a tool gave you (the address of a page, the id of an object), or the marker is"
			+ " removed from your answer. Give the passage when the statement rests on certain words of the"
			+ " source: copy them exactly.")
	public String cite(
			@P("The kind of the source, e.g. web for a page or the type of an object.")
			String kind,
			@P("The id of the source: the address of the page or the id of the object, exactly as read.")
			String id,
			@P("A short name of the source for the reader.")
			String label,
			@P(value = "Optional: the address of the source, if it has one.", required = false)
			String url,
			@P(value = "Optional: the words of the source the statement rests on, copied exactly.", required = false)
			String passage,
			@P(value = "Optional: how the kind of the source is named for the reader.", required = false)
			String kindLabel,
			ToolExecutionContext context) {
		if (id == null || id.isBlank()) {
			return "Error: id is required.";
		}
		if (!(context instanceof ToolContext run) || run.citationMarkers() == null) {
			return "Error: sources are declared only within an agent run.";
		}
		return Integer.toString(run.citationMarkers().next());
	}
}
