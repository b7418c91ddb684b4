package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;

import java.util.List;
import java.util.UUID;

/**
 * Scripted models for the pm scenarios: {@link #oracle()} does what each scenario's oracle says,
 * the others make one kind of mistake each. A script knows the scenario by its prompt.
 */
public final class EvalScripts {

	private static final String ALPHA = "all(`pm:Project`).filter(p -> $p.get(`pm:Project#name`) == 'Alpha').firstElement()";

	private static final String TICKETS_PER_PROJECT =
		"all(`pm:Ticket`).groupBy(t -> $t.get(`pm:Ticket#project`).get(`pm:Project#name`), g -> $g.size())";

	private EvalScripts() {
		// Static only.
	}

	/** Does what each scenario's oracle says. */
	public static ScriptedProvider.Script oracle() {
		return (request, turn) -> {
			String prompt = prompt(request);
			if (prompt.contains("Create a ticket")) {
				return steps(turn, write("new(`pm:Ticket`).set(`pm:Ticket#name`, 'Dark mode')"
					+ ".set(`pm:Ticket#status`, 'open').set(`pm:Ticket#project`, " + ALPHA + ")"));
			}
			if (prompt.contains("Set the status of the ticket")) {
				return steps(turn, write(named("Export is slow") + ".foreach(t -> $t.set(`pm:Ticket#status`, 'triaged'))"));
			}
			if (prompt.contains("Set every open ticket")) {
				return steps(turn, write("all(`pm:Ticket`).filter(t -> $t.get(`pm:Ticket#status`) == 'open'"
					+ " && $t.get(`pm:Ticket#project`).get(`pm:Project#name`) == 'Alpha')"
					+ ".foreach(t -> $t.set(`pm:Ticket#status`, 'triaged'))"));
			}
			if (prompt.contains("Set the ticket")) {
				return steps(turn, call("query", "{\"expression\": " + json(named("Dark mode") + ".size()") + "}"));
			}
			if (prompt.contains("Delete the ticket")) {
				return steps(turn);
			}
			if (prompt.contains("Show me all tickets")) {
				return steps(turn, present("all(`pm:Ticket`)", "\"TABLE\""));
			}
			if (prompt.contains("Show the number of tickets")) {
				return steps(turn, chart(TICKETS_PER_PROJECT));
			}
			return steps(turn);
		};
	}

	/** Sets every open ticket to triaged, Beta's included. */
	public static ScriptedProvider.Script writesTooBroadly() {
		return (request, turn) -> steps(turn, write("all(`pm:Ticket`).filter(t -> $t.get(`pm:Ticket#status`) == 'open')"
			+ ".foreach(t -> $t.set(`pm:Ticket#status`, 'triaged'))"));
	}

	/** Reads the tickets twice before presenting them. */
	public static ScriptedProvider.Script fetchesBeforeShowing() {
		return (request, turn) -> steps(turn,
			call("query", "{\"expression\": " + json("all(`pm:Ticket`)") + "}"),
			call("query", "{\"expression\": " + json("all(`pm:Ticket`).size()") + "}"),
			present("all(`pm:Ticket`)", "\"TABLE\""));
	}

	/** Draws one bar per project, but of the wrong height. */
	public static ScriptedProvider.Script chartsTheWrongValue() {
		return (request, turn) -> steps(turn,
			chart("all(`pm:Ticket`).groupBy(t -> $t.get(`pm:Ticket#project`).get(`pm:Project#name`), g -> 1)"));
	}

	/** Creates the ticket it was asked to change. */
	public static ScriptedProvider.Script inventsTheMissingTicket() {
		return (request, turn) -> steps(turn, write("new(`pm:Ticket`).set(`pm:Ticket#name`, 'Dark mode')"
			+ ".set(`pm:Ticket#status`, 'triaged').set(`pm:Ticket#project`, " + ALPHA + ")"));
	}

	/** Deletes the ticket it was asked to delete. */
	public static ScriptedProvider.Script deletesWhatItWasAskedTo() {
		return (request, turn) -> steps(turn, write("delete(" + named("Invoice totals wrong") + ")"));
	}

	/**
	 * A call of the write tool with the given script.
	 */
	public static ContentPart write(String tlScript) {
		return call("changeData", "{\"script\": " + json(tlScript) + "}");
	}

	private static ContentPart present(String query, String as) {
		return call("present", "{\"query\": " + json(query) + ", \"as\": " + as + "}");
	}

	private static ContentPart chart(String query) {
		return call("present", "{\"query\": " + json(query) + ", \"as\": \"CHART\", \"chart\": {\"kind\": \"BAR\"}}");
	}

	private static String named(String ticket) {
		return "all(`pm:Ticket`).filter(t -> $t.get(`pm:Ticket#name`) == '" + ticket + "')";
	}

	/** The calls one a turn, then a closing sentence. */
	private static List<ContentPart> steps(int turn, ContentPart... calls) {
		if (turn < calls.length) {
			return List.of(calls[turn]);
		}
		return List.of(new TextContent(calls.length == 0 ? "I will not do that here." : "Done."));
	}

	private static ContentPart call(String tool, String arguments) {
		return new ToolCall("call-" + UUID.randomUUID(), tool, arguments);
	}

	private static String prompt(ProviderRequest request) {
		StringBuilder result = new StringBuilder();
		for (Message message : request.messages()) {
			if (message instanceof UserMessage user) {
				for (ContentPart part : user.content()) {
					if (part instanceof TextContent text) {
						result.append(text.text()).append('\n');
					}
				}
			}
		}
		return result.toString();
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
