package com.cyrarix.tl.ai.core.tools.memory;

import com.cyrarix.basic.Logger;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.environment.UserMemorySettings;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.UserMemory;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.util.TLContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps and searches what the agent learned about the current user across conversations.
 */
public class UserMemoryTool {

	/**
	 * The names of the memory tools.
	 */
	public static final Set<String> MEMORY_TOOLS = Set.of("remember", "recall");

	/** Refusal when the application keeps no memories about its users. */
	static final String DISABLED =
		"error: This application does not keep memories about its users. "
			+ "Do not try again; answer the user's request without storing anything.";

	/**
	 * Refusal when the user has not agreed in this turn to store something.
	 */
	static final String NO_CONSENT =
		"error: Nothing was stored, because the user has not agreed to it in this turn. Never store "
			+ "something the user did not ask for. If you believe this is worth keeping, ask first with "
			+ "the askUser tool - for example \"Shall I remember that you prefer short answers?\" - and "
			+ "call remember again only after the user agreed in their answer.";

	/** How many notes a search returns at most. */
	static final int RECALL_LIMIT = 20;

	/**
	 * Keeps one thing about the current user.
	 *
	 * @param kind
	 *        What kind of thing is kept; one of <code>preference</code>, <code>fact</code>,
	 *        <code>feedback</code>.
	 * @param text
	 *        The note itself, as one short sentence about the user. The length is limited.
	 */
	@ToolMethod(
		description = "Keep one thing about the current user across conversations, so a later conversation "
			+ "starts knowing it. ONLY call this when the user asked you to remember something in this "
			+ "turn, or when you asked with askUser whether you should remember it and the user agreed. "
			+ "NEVER call it on your own judgement: a call without the user's agreement in the same turn "
			+ "is refused. Store one short sentence about the user, not a summary of the conversation.",
		mode = ToolMode.USER_SCOPED,
		group = "workspace",
		marking = AnswerMarking.NONE)
	public String remember(
			@P("What kind of thing this is: 'preference' (how the user wants to be served), 'fact' (something that "
				+ "is the case about the user or their work) or 'feedback' (a judgement the user passed on the "
				+ "work)") String kind,
			@P("What to keep, as one short sentence about the user, in the user's language") String text,
			ToolExecutionContext context) {
		if (!UserMemorySettings.enabled()) {
			return DISABLED;
		}
		AgentExecutionStore.MemoryKind resolvedKind = AgentExecutionStore.MemoryKind.byName(kind);
		if (resolvedKind == null) {
			return "error: Unknown kind '" + kind + "'. Use one of: preference, fact, feedback.";
		}
		if (text == null || text.isBlank()) {
			return "error: Nothing to remember - 'text' is empty.";
		}
		String trimmed = text.strip();
		int maxLength = UserMemorySettings.maxLength();
		if (trimmed.length() > maxLength) {
			return "error: The text is " + trimmed.length() + " characters long; at most " + maxLength
				+ " are allowed. A memory is one sentence about the user, not a summary. Shorten it and try again.";
		}
		// Consent is checked only after kind, text and length have been validated, so malformed
		// calls get their specific error first.
		if (!MemoryConsentBinding.granted()) {
			// The consent comes from the user's words in this turn, never from the arguments.
			return NO_CONSENT;
		}
		// The note belongs to the account of the current TLContext, not to anything named in the
		// arguments.
		Person owner = actingAccount();
		if (owner == null) {
			return "error: This run has no user account to keep a memory for.";
		}
		if (!AgentExecutionStore.Module.INSTANCE.isActive()) {
			return "error: Memories cannot be stored right now. Tell the user and carry on.";
		}
		try {
			AgentExecutionStore.getInstance().createMemory(owner, resolvedKind, trimmed, currentExecution(context));
		} catch (RuntimeException ex) {
			Logger.error("Failed to store a user memory: " + ex.getMessage(), ex, UserMemoryTool.class);
			return "error: The memory could not be stored: " + ex.getMessage();
		}
		return "Stored as a " + resolvedKind.name().toLowerCase(Locale.ROOT) + ": " + trimmed
			+ "\nIt will be part of what you are told at the start of the next conversation. "
			+ "The user can read it and delete it in their memory list.";
	}

	/**
	 * Searches what has been kept about the current user.
	 *
	 * @param query
	 *        Keywords to search for; leave it empty to get the newest memories.
	 */
	@ToolMethod(
		description = "Search what you have kept about the current user. The newest memories are already part "
			+ "of what you were told at the start of this conversation, so use this only to look further back "
			+ "- for example when the user refers to something they told you a long time ago. An empty query "
			+ "returns the newest memories.",
		mode = ToolMode.READ,
		group = "workspace",
		marking = AnswerMarking.NONE)
	public String recall(
			@P("The words to look for; leave empty for the newest memories") String query,
			ToolExecutionContext context) {
		if (!UserMemorySettings.enabled()) {
			return DISABLED;
		}
		Person owner = actingAccount();
		if (owner == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return "No memories are available for this run.";
		}
		// Every memory of the owner is loaded and filtered here. RECALL_LIMIT caps only what is
		// returned.
		List<UserMemory> all = AgentExecutionStore.getInstance().memoriesOf(owner, 0);
		List<Scored> matches = rank(all, query);
		if (matches.isEmpty()) {
			return query == null || query.isBlank()
				? "Nothing has been kept about this user yet."
				: "Nothing kept about this user matches '" + query.strip() + "'.";
		}
		StringBuilder result = new StringBuilder();
		result.append("Kept about this user").append(query == null || query.isBlank() ? "" : ", matching '" + query.strip() + "'")
			.append(":");
		for (Scored match : matches) {
			AgentExecutionStore.MemoryKind memoryKind = AgentExecutionStore.memoryKindOf(match.memory());
			result.append("\n- [").append(memoryKind == null ? "memory" : memoryKind.name().toLowerCase(Locale.ROOT))
				.append("] ").append(match.memory().getText().replaceAll("\\s+", " ").strip());
		}
		return result.toString();
	}

	private record Scored(UserMemory memory, int score) {
	}

	/**
	 * Ranks the memories by how many of the query's words they contain.
	 *
	 * <p>
	 * Memories without text are skipped. Without query words, all other memories are kept in their
	 * given order. At most {@link #RECALL_LIMIT} memories are returned.
	 * </p>
	 */
	static List<Scored> rank(List<UserMemory> memories, String query) {
		List<String> words = queryWords(query);
		List<Scored> scored = new ArrayList<>();
		for (UserMemory memory : memories) {
			String text = memory.getText();
			if (text == null || text.isBlank()) {
				continue;
			}
			if (words.isEmpty()) {
				scored.add(new Scored(memory, 0));
				continue;
			}
			int score = 0;
			for (String word : words) {
				// Each query word goes through the same whole-word, case- and accent-folding match
				// as the consent words. For example, "Cafe" finds "café" but not "cafeteria".
				if (ConsentWords.uses(text, List.of(word))) {
					score++;
				}
			}
			// When query words exist, memories that match none of them are dropped rather than
			// ranked last.
			if (score > 0) {
				scored.add(new Scored(memory, score));
			}
		}
		// List.sort is stable, so memories with equal scores keep the order the store gave them.
		// With an empty query every score is 0 and the given order stays unchanged.
		scored.sort(Comparator.comparingInt(Scored::score).reversed());
		// The result is an immutable copy, not a view, so it does not hold on to the full scored
		// list.
		return scored.size() > RECALL_LIMIT ? List.copyOf(scored.subList(0, RECALL_LIMIT)) : List.copyOf(scored);
	}

	private static List<String> queryWords(String query) {
		if (query == null || query.isBlank()) {
			return List.of();
		}
		List<String> words = new ArrayList<>();
		// Splitting on whitespace runs after stripping means no empty leading word appears.
		for (String word : query.strip().split("\\s+")) {
			// Skip words of one or two characters.
			if (word.length() > 2) {
				words.add(word);
			}
		}
		// If every word is too short, the whole stripped query is searched as one phrase. For
		// example, "go to" is searched as "go to" rather than as nothing.
		return words.isEmpty() ? List.of(query.strip()) : List.copyOf(words);
	}

	private static Person actingAccount() {
		TLContext context = TLContext.getContext();
		return context == null ? null : context.getPerson();
	}

	private static AgentExecution currentExecution(ToolExecutionContext context) {
		// Outside a ToolContext, or in one without a run, the memory is stored without an execution.
		return context instanceof ToolContext toolContext && toolContext.executionHandle() != null
			? toolContext.executionHandle().get() : null;
	}
}
