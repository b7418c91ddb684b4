/*
 * Part of the language-model stand-in server (see LlmServer): the plain "model" that computes an
 * answer from the conversation it is given, the same for every wire protocol.
 */
package com.cyrarix.stub.llm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a conversation: the lines {@code call <tool> <json arguments>} of the last user message
 * become tool calls, one per answer as their results come back; then the answer quotes the
 * results. Other text is answered from its own words, and the user's message before it is quoted,
 * so a conversation that goes on shows what it saw; a request for a JSON schema gets that answer in
 * its shape. Framework notices (news of subagents, for example) are no user messages here: the plan
 * goes on over them.
 */
final class PlainModel {

	/** One entry of the conversation, in a form common to all protocols. */
	record Entry(Kind kind, String text, String callId, String toolName, String arguments) {

		static Entry userText(String text) {
			return new Entry(Kind.USER, text, null, null, null);
		}

		static Entry assistantText(String text) {
			return new Entry(Kind.ASSISTANT, text, null, null, null);
		}

		static Entry call(String id, String name, String arguments) {
			return new Entry(Kind.CALL, null, id, name, arguments);
		}

		static Entry result(String id, String text) {
			return new Entry(Kind.RESULT, text, id, null, null);
		}
	}

	/** The kinds of entries. */
	enum Kind {
		USER, ASSISTANT, CALL, RESULT
	}

	/**
	 * The answer: either a text or one tool call.
	 */
	record Answer(String text, String callId, String toolName, String arguments, int inputTokens,
			int outputTokens) {

		boolean isCall() {
			return toolName != null;
		}
	}

	private static final Pattern CALL = Pattern.compile("^\\s*call\\s+(\\S+)\\s*(.*)$");

	/** The start of the messages with which the agent loop tells the model of events, not the user's. */
	private static final String NOTICE = "[Framework notice]";

	private PlainModel() {
		// Utility class.
	}

	/**
	 * The answer to the conversation.
	 *
	 * @param tools
	 *        The names of the tools the request offers.
	 */
	static Answer answer(String system, List<Entry> conversation, List<String> tools) {
		int inputTokens = words(system);
		int lastUser = -1;
		int earlierUser = -1;
		for (int i = 0; i < conversation.size(); i++) {
			Entry entry = conversation.get(i);
			inputTokens += words(entry.text()) + words(entry.arguments());
			if (entry.kind() == Kind.USER && !entry.text().startsWith(NOTICE)) {
				earlierUser = lastUser;
				lastUser = i;
			}
		}
		String prompt = lastUser < 0 ? "" : conversation.get(lastUser).text();
		List<String[]> planned = new ArrayList<>();
		StringBuilder other = new StringBuilder();
		for (String line : prompt.split("\n")) {
			Matcher call = CALL.matcher(line);
			if (call.matches()) {
				planned.add(new String[] { call.group(1), call.group(2).isBlank() ? "{}" : call.group(2).trim() });
			} else if (!line.isBlank()) {
				other.append(other.length() == 0 ? "" : " ").append(line.trim());
			}
		}
		List<Entry> results = new ArrayList<>();
		int calls = 0;
		for (Entry entry : conversation.subList(lastUser + 1, conversation.size())) {
			if (entry.kind() == Kind.CALL) {
				calls++;
			} else if (entry.kind() == Kind.RESULT) {
				results.add(entry);
			}
		}
		if (calls < planned.size()) {
			String[] next = planned.get(calls);
			if (!tools.contains(next[0])) {
				return text("No tool named " + next[0] + " is offered; the tools are " + tools + ".", inputTokens);
			}
			String arguments;
			try {
				arguments = Json.write(Json.parse(next[1]));
			} catch (IllegalArgumentException ex) {
				return text("The arguments of " + next[0] + " are no JSON: " + ex.getMessage(), inputTokens);
			}
			String id = "call_" + Integer.toHexString((prompt + calls).hashCode()) + "_" + calls;
			return new Answer(null, id, next[0], arguments, inputTokens, words(next[1]) + 1);
		}
		if (!planned.isEmpty()) {
			StringBuilder text = new StringBuilder();
			for (Entry result : results) {
				text.append(text.length() == 0 ? "" : "\n").append(toolName(conversation, result.callId()))
					.append(" returned: ").append(result.text());
			}
			return text(text.toString(), inputTokens);
		}
		String[] words = other.toString().split("\\s+");
		String before = earlierUser < 0 ? ""
			: " Before, you wrote: " + conversation.get(earlierUser).text().replace('\n', ' ') + ".";
		return text((other.length() == 0 ? "You wrote nothing." : "You wrote " + words.length
			+ (words.length == 1 ? " word" : " words") + ": " + other + ".") + before, inputTokens);
	}

	/**
	 * The text answer in the shape of the JSON schema that the request asks for, if it asks for one:
	 * an object whose string properties hold the text, its other properties null.
	 */
	static Answer shaped(Answer answer, Object schema) {
		if (schema == null || answer.isCall()) {
			return answer;
		}
		Map<String, Object> object = new LinkedHashMap<>();
		if (Json.get(schema, "properties") instanceof Map<?, ?> properties) {
			properties.forEach((name, property) -> object.put(String.valueOf(name),
				"string".equals(Json.string(property, "type")) ? answer.text() : null));
		}
		return text(Json.write(object), answer.inputTokens());
	}

	private static Answer text(String text, int inputTokens) {
		return new Answer(text, null, null, null, inputTokens, words(text));
	}

	private static String toolName(List<Entry> conversation, String callId) {
		for (Entry entry : conversation) {
			if (entry.kind() == Kind.CALL && entry.callId().equals(callId)) {
				return entry.toolName();
			}
		}
		return "?";
	}

	/**
	 * The number of words of the text, the token count of this model.
	 */
	static int words(String text) {
		return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
	}

	/**
	 * The text in pieces of a few words, as a model streams it.
	 */
	static List<String> pieces(String text) {
		List<String> result = new ArrayList<>();
		Matcher piece = Pattern.compile("\\S+\\s*\\S*\\s*|\\s+").matcher(text);
		while (piece.find()) {
			result.add(piece.group());
		}
		return result;
	}
}
