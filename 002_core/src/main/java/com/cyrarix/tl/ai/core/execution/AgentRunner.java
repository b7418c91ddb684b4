package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentDefinition;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.AgentLoop;
import com.cyrarix.tl.ai.core.agent.AgentParams;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentResult;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.RunCancellationBinding;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.SystemPromptContributor;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.environment.RunEnvironment;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.agent.skills.Skill;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobRegistry;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistries;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistryBinding;
import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.core.citation.CitationValidator;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.cost.RunCosts;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;
import com.cyrarix.tl.ai.core.limits.RunLimitsConfig;
import com.cyrarix.tl.ai.core.limits.TokenAllowance;
import com.cyrarix.tl.ai.core.mcp.McpServerRegistry;
import com.cyrarix.tl.ai.core.memory.CompactionStrategy;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.AgentModelAssignment;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.RoleAccessPolicy;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.ToolAccessPolicy;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.ConversationLogListener;
import com.cyrarix.tl.ai.core.session.ConversationLogListenerBinding;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.session.persist.ConversationLogSerializer;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.core.tools.interaction.SearchToolsTool;
import com.cyrarix.tl.ai.tool.api.AnnotatedTools;
import com.cyrarix.tl.ai.tool.api.RunInfo;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runs a configured agent: resolves its model, prompt and tools, checks its user's token budget,
 * records the run in its session and writes its events into the chat log.
 */
public final class AgentRunner {

	/** The output limit of a reply when neither the agent nor the catalog names one. */
	private static final int DEFAULT_MAX_OUTPUT_TOKENS = 8192;

	/** The tool with which an agent that may delegate starts a subagent. */
	private static final String SPAWN_SUBAGENT_TOOL = "subagents.spawn_subagent";

	/** The tool with which an agent that may delegate waits for its subagents. */
	private static final String WAIT_FOR_SUBAGENT_TOOL = "subagents.wait_for_subagent";

	/** Marks the cite markers of an answer while its links are checked. */
	private static final char HELD = '\uE000';

	/** The tool with which an agent that has skills loads one. */
	private static final String LOAD_SKILL_TOOL = "skills.loadSkill";

	private AgentRunner() {
		// Utility class.
	}

	/**
	 * What a run gave: its result and its last answer.
	 *
	 * @param result
	 *        How the run ended.
	 * @param response
	 *        The text of the last answer, {@code null} if there is none.
	 * @param execution
	 *        The recorded run, {@code null} when the run was not recorded.
	 */
	public record RecordedRun(AgentResult result, String response, AgentExecution execution) {
	}

	/**
	 * Runs the agent on the conversation.
	 *
	 * @param agentName
	 *        The agent, as {@link AgentDefinitionQuery} finds it.
	 * @param conversation
	 *        The conversation, whose newest message is the task; the run adds to it.
	 * @param compaction
	 *        How the conversation is compacted when it gets too long; {@code null} for never.
	 * @param context
	 *        What the run may do, its transaction and its cancellation.
	 * @param listener
	 *        Receives the run's events.
	 * @param parent
	 *        The recorded run that started this one, {@code null} for a lead run.
	 * @param log
	 *        The chat log the run writes to, {@code null} for none.
	 * @param session
	 *        The session the run is recorded in, {@code null} to record nothing.
	 * @param parentRun
	 *        The run that delegated to this one, {@code null} for a lead run.
	 * @throws IllegalArgumentException
	 *         When there is no agent of that name.
	 */
	public static RecordedRun run(String agentName, Conversation conversation, CompactionStrategy compaction,
			ToolContext context, AgentEventListener listener, AgentExecution parent, ConversationLog log,
			AgentSession session, RunInfo parentRun) {
		return run(agentName, conversation, compaction, context, listener, parent, log, session, parentRun, null);
	}

	/**
	 * Runs the agent on the conversation, as {@link #run(String, Conversation, CompactionStrategy, ToolContext,
	 * AgentEventListener, AgentExecution, ConversationLog, AgentSession, RunInfo)} does, with its answers in
	 * the given format, {@code null} for free text.
	 */
	public static RecordedRun run(String agentName, Conversation conversation, CompactionStrategy compaction,
			ToolContext context, AgentEventListener listener, AgentExecution parent, ConversationLog log,
			AgentSession session, RunInfo parentRun, ResponseFormat format) {
		AgentDefinition agent = AgentDefinitionQuery.getInstance().findAgentByName(agentName);
		if (agent == null) {
			throw new IllegalArgumentException("There is no agent named '" + agentName + "'.");
		}
		AgentModelAssignment assignment = AgentRuntimeService.getInstance().resolveModelAssignment(agentName);
		LLMProviderService providers = LLMProviderService.getInstance();
		String providerId = providers.getProviderId(assignment.model(), assignment.provider());
		ExecutionHandle handle = new ExecutionHandle(ExecutionRecorder.conversationIdOf(session));
		handle.setModel(assignment.model(), providerId);
		String runId = UUID.randomUUID().toString();
		handle.set(ExecutionRecorder.begin(session, runId, agentName, assignment.model(), parent, providerId));
		RunInfo runInfo = new RunInfo(runId, agentName, handle.conversationId(), parentRun);

		TokenAllowance allowance = allowanceOf(context);
		Person person = personOf(context);
		// A person whom the policy denies the agent or its model is refused, as is one whose budget is spent.
		String denial = denialOf(agent, assignment.model(), person, parentRun != null);
		if (denial != null || allowance.exhausted()) {
			StopReason reason = denial != null ? StopReason.REJECTED : StopReason.BUDGET_EXHAUSTED;
			AgentResult refused = new AgentResult(reason, 0, TokenUsage.EMPTY, reason.name(), denial != null ? denial
				: "The token budget of the last " + RunLimitSettings.current().getBudgetWindowHours() + " hours is spent.");
			listener.onEvent(new AgentEvent.RunCompleted("", 0, Instant.now(), reason, TokenUsage.EMPTY,
				RunCosts.zero()));
			String refusal = lead(parent, log) ? keep(refused.errorMessage(), context.readingList(), log, handle.get())
				: null;
			ExecutionRecorder.finish(handle.get(), null, refused, refusal, RunCosts.zero(), true);
			return new RecordedRun(refused, null, handle.get());
		}

		ToolCatalog catalog = catalogOf(agent, context.security(), person);
		ToolContext runContext = context.withTokenAllowance(allowance).forRun(runInfo, handle, Set.of());
		ConversationLogListener logListener = logListenerFor(log);
		if (logListener != null && parent == null) {
			// The lead's listener hears what its subagents and delegations do.
			logListener.setParentListener(listener);
		}
		AgentEventListener events = logListener == null ? listener : event -> {
			logListener.onEvent(event);
			listener.onEvent(event);
		};
		Money[] cost = { RunCosts.zero() };
		AgentEventListener counting = event -> {
			if (event instanceof AgentEvent.RunCompleted completed && completed.totalCost() != null) {
				cost[0] = completed.totalCost();
			}
			events.onEvent(event);
		};

		AgentResult result;
		// A lead run shares the subagent jobs of its conversation while it runs; a subagent starts none.
		try (SubagentRegistries.Lease lease = parent == null
				? SubagentRegistries.borrow(SubagentRegistries.conversationKey(handle.conversationId())) : null;
				ThreadLocalBinding<SubagentJobRegistry>.Handle jobBinding =
					SubagentRegistryBinding.bind(lease != null ? lease.registry() : null);
				ThreadLocalBinding<ToolCatalog>.Handle catalogBinding = ToolCatalog.bind(catalog);
				ThreadLocalBinding<RunInfo>.Handle run = RunInfoBinding.bind(runInfo);
				ReadingListBinding.Binding reading = ReadingListBinding.bind(runContext.readingList());
				ThreadLocalBinding<ConversationLogListener>.Handle logBinding =
					ConversationLogListenerBinding.bind(logListener != null ? logListener
						: ConversationLogListenerBinding.getListener());
				// A run whose record is marked to be cancelled, for instance from the console, is cancelled.
				RunCancellationBinding.Watch cancelRequest = RunCancellationBinding.cancelWhen(() -> handle.get() != null
					&& Boolean.TRUE.equals(handle.get().getCancelRequested()), runContext.cancellationToken())) {
			AgentLoop loop = new AgentLoop(paramsOf(agent, assignment, format),
				providers.buildProvider(assignment.model(), assignment.provider()), catalog);
			result = compaction == null ? loop.run(conversation, runContext, counting)
				: loop.run(conversation, compaction, runContext, counting);
		} catch (RuntimeException ex) {
			ExecutionRecorder.finish(handle.get(), null,
				new AgentResult(StopReason.ERROR, 0, TokenUsage.EMPTY, ex.getClass().getSimpleName(), ex.getMessage()),
				null, cost[0], false);
			throw ex;
		}
		String response = responseOf(conversation);
		// A lead's answer is checked and kept with its log before the run is marked ended.
		String shown = response != null ? response : result.errorMessage();
		String answer = lead(parent, log) && shown != null ? keep(shown, runContext.readingList(), log, handle.get())
			: response;
		if (handle.get() != null && !assignment.model().equals(handle.model())) {
			// After a fall-over the record names the model that answered, at which the cost is priced.
			AgentExecutionStore.inTransaction("Record the model that answered", () -> {
				handle.get().setModel(handle.model());
				handle.get().setProvider(handle.providerId());
				return null;
			});
		}
		// The run keeps the id its tools know it by, under which its findings name it.
		ExecutionRecorder.finish(handle.get(), null, result, answer, cost[0], false);
		return new RecordedRun(result, response == null ? null : answer, handle.get());
	}

	private static boolean lead(AgentExecution parent, ConversationLog log) {
		return parent == null && log != null;
	}

	/**
	 * Checks the cite markers of a lead's answer against the declarations of its turn, then its links against
	 * the run's reading list, numbered after the cite markers, puts the checked answer with its
	 * citations in place of the last text of the log's open or last turn (or adds it), and keeps the log
	 * with the recorded run.
	 *
	 * @return The checked answer.
	 */
	private static String keep(String answer, ReadingList read, ConversationLog log, AgentExecution execution) {
		CitationValidator.Result cited = CitationValidator.apply(log, answer);
		int count = cited.citations().size();
		// The kept cite markers are held aside while the links get theirs, which then follow them.
		CitationValidator.Result linked = CitationValidator.validate(
			CitationValidator.replaceFootnotes(cited.text(), count, k -> "[" + HELD + k + "]"), read, List.of());
		List<Citation> citations = new ArrayList<>(cited.citations());
		for (Citation c : linked.citations()) {
			citations.add(new Citation(count + c.index(), c.toolName(), c.toolCallId(), c.kind(), c.kindLabel(),
				c.id(), c.label(), c.url(), c.passage(), c.excerpt(), c.archiveUrl(), c.archivedAt()));
		}
		CitationValidator.Result checked = new CitationValidator.Result(CitationValidator.replaceFootnotes(
			linked.text(), linked.citations().size(), k -> "[" + (count + k) + "]").replace("[" + HELD, "["),
			citations);
		List<Turn> turns = log.turns();
		Turn turn = log.currentTurn() != null ? log.currentTurn()
			: turns.isEmpty() ? log.startTurn() : turns.get(turns.size() - 1);
		// The kept turn names what the run read.
		turn.setSources(read.sources());
		List<Part> parts = turn.assistantParts();
		int n = parts.size() - 1;
		while (n >= 0 && !(parts.get(n) instanceof Part.TextPart)) {
			n--;
		}
		if (n >= 0) {
			Part.TextPart text = (Part.TextPart) parts.get(n);
			turn.updatePart(text.id(), text.withText(checked.text(), checked.citations()));
		} else {
			turn.addAssistantPart(new Part.TextPart(UUID.randomUUID().toString(), Instant.now(), checked.text(),
				checked.citations()));
		}
		if (execution != null && AgentExecutionStore.Module.INSTANCE.isActive()) {
			String transcript = ConversationLogSerializer.toJson(log);
			AgentExecutionStore.inTransaction("Keep transcript", () -> {
				execution.setTranscript(transcript);
				return null;
			});
		}
		return checked.text();
	}

	/**
	 * The listener that writes into the given log: the one bound to the thread if it writes there,
	 * else a new one.
	 */
	private static ConversationLogListener logListenerFor(ConversationLog log) {
		if (log == null) {
			return null;
		}
		ConversationLogListener bound = ConversationLogListenerBinding.getListener();
		return bound != null && bound.log() == log ? bound : new ConversationLogListener(log);
	}

	/**
	 * The allowance of the run: the context's own if it has a limit, else what the configured
	 * budget leaves the run's user.
	 */
	private static TokenAllowance allowanceOf(ToolContext context) {
		if (context.tokenAllowance().isLimited()) {
			return context.tokenAllowance();
		}
		RunLimitsConfig limits = RunLimitSettings.current();
		if (limits.getTokenBudget() <= 0) {
			return TokenAllowance.UNLIMITED;
		}
		Person person = personOf(context);
		Date since = new Date(System.currentTimeMillis() - limits.getBudgetWindowHours() * 3_600_000L);
		return TokenAllowance.of(limits.getTokenBudget() - ExecutionRecorder.tokensSpentBy(person, since));
	}

	/**
	 * The person the run works for.
	 */
	private static Person personOf(ToolContext context) {
		RunPrincipal principal = context.security().principal();
		return principal != null ? principal.account() : TLContext.currentUser();
	}

	/**
	 * Why the access policy denies the person the agent or its model, {@code null} when it does not: it
	 * denies the administrator nothing.
	 *
	 * @param delegated
	 *        Whether another run delegates to the agent; the policy names the agents a person converses
	 *        with, and those they delegate to come with them.
	 */
	private static String denialOf(AgentDefinition agent, String model, Person person, boolean delegated) {
		ToolAccessPolicy policy = AiToolAccessService.policy();
		if (policy == null || AiToolAccessService.isAdmin(person)) {
			return null;
		}
		Set<String> roles = AiToolAccessService.roleNames(person);
		RoleAccessPolicy.Decision decision =
			delegated ? null : RoleAccessPolicy.agents(policy).check(roles, agent.name(), null);
		if (!(decision instanceof RoleAccessPolicy.Decision.Denied)) {
			RoleAccessPolicy models = RoleAccessPolicy.models(policy);
			decision = models.check(roles, model, models.offersAgentChoice() ? Set.of(model) : Set.of());
		}
		return decision instanceof RoleAccessPolicy.Decision.Denied denied ? denied.message() : null;
	}

	/**
	 * The agent's MCP servers that the access policy leaves the person: all for the administrator.
	 */
	private static List<String> mcpServersOf(AgentDefinition agent, Person person) {
		ToolAccessPolicy policy = AiToolAccessService.policy();
		return policy == null || AiToolAccessService.isAdmin(person) ? agent.mcpServers()
			: RoleAccessPolicy.mcpServers(policy).allowed(AiToolAccessService.roleNames(person), agent.mcpServers(),
				agent.mcpServers());
	}

	private static AgentParams paramsOf(AgentDefinition agent, AgentModelAssignment assignment, ResponseFormat format) {
		ModelInfo info = LLMProviderService.getInstance().getModel(assignment.model());
		int maxOutput = assignment.maxTokens() != null ? assignment.maxTokens()
			: info != null && info.limits().maxOutput() > 0 ? info.limits().maxOutput() : DEFAULT_MAX_OUTPUT_TOKENS;
		int contextWindow = info != null && info.limits().contextWindow() > 0 ? info.limits().contextWindow()
			: AgentParams.DEFAULT_CONTEXT_WINDOW_TOKENS;
		AgentPolicyService policy = AgentPolicyService.getInstance();
		int maxTurns = policy == null ? 50 : policy.getMaxTurns();
		String environment = environment();
		return new AgentParams(assignment.model(), systemPrompt(agent, environment), maxTurns, maxOutput,
			contextWindow, AgentParams.DEFAULT_MAX_RETRIES, AgentParams.DEFAULT_TIMEOUT_SECONDS, null, format, null,
			null, environment, null);
	}

	/**
	 * The agent's own prompt, then the application knowledge meant for it, then the environment.
	 */
	private static String systemPrompt(AgentDefinition agent, String environment) {
		StringBuilder prompt = new StringBuilder(agent.systemPrompt() == null ? "" : agent.systemPrompt());
		for (SystemPromptContributor contributor : AgentApplicationService.promptContributors()) {
			String text = contributor.contribute(agent.name());
			if (text != null && !text.isBlank()) {
				prompt.append("\n\n").append(text);
			}
		}
		if (environment != null) {
			prompt.append("\n\n").append(environment);
		}
		return prompt.toString();
	}

	/**
	 * The configured environment block, {@code null} for none.
	 */
	private static String environment() {
		AgentApplicationService service = AgentApplicationService.getInstance();
		ResKey template = service == null ? null : service.getEnvironmentTemplate();
		if (template == null) {
			return null;
		}
		ResKey application = service.getApplicationName();
		return template.getText(RunEnvironment.runLocale())
			.replace("{application}", application == null ? "" : application.getText(RunEnvironment.runLocale()))
			.replace("{date}", LocalDate.now().toString());
	}

	/**
	 * The agent's tools, as the tool registry holds them, those that its delegations and skills imply, the
	 * skills it may load with searchTools over those of their tools that the run may call, and the tools of its
	 * MCP servers that the person may use.
	 */
	private static ToolCatalog catalogOf(AgentDefinition agent, SecurityContext security, Person person) {
		ToolCatalog catalog = new ToolCatalog();
		ToolRegistryService registry = ToolRegistryService.getInstance();
		Map<String, ToolSchema> schemas = new LinkedHashMap<>();
		Map<String, Skill> skills = new LinkedHashMap<>();
		for (String name : agent.tools()) {
			Tool tool = registry == null ? null : registry.getTool(name);
			if (tool == null) {
				Logger.warn("Agent '" + agent.name() + "' names the unknown tool '" + name + "'; it runs without it.",
					AgentRunner.class);
			} else if (catalog.getTool(tool.name()) == null) {
				catalog.register(tool);
				schemas.put(name, tool.schema());
			}
		}
		List<String> implied = new ArrayList<>();
		if (!agent.delegations().isEmpty()) {
			implied.addAll(List.of(SPAWN_SUBAGENT_TOOL, WAIT_FOR_SUBAGENT_TOOL));
		}
		if (!agent.skills().isEmpty()) {
			implied.add(LOAD_SKILL_TOOL);
		}
		for (String name : implied) {
			Tool tool = registry == null ? null : registry.getTool(name);
			if (tool != null && catalog.getTool(tool.name()) == null) {
				catalog.register(tool);
			}
		}
		for (String skillId : agent.skills()) {
			Skill skill = AgentDefinitionQuery.getInstance().findSkillByName(skillId);
			if (skill == null) {
				Logger.warn("Agent '" + agent.name() + "' names the unknown skill '" + skillId + "'.", AgentRunner.class);
				continue;
			}
			List<Tool> tools = new ArrayList<>();
			for (String name : skill.tools()) {
				Tool tool = registry == null ? null : registry.getTool(name);
				if (tool != null) {
					tools.add(tool);
					schemas.put(name, tool.schema());
				}
			}
			catalog.offerSkill(skillId, tools);
			skills.put(skillId, skill);
		}
		if (!agent.skills().isEmpty()) {
			// Beside loadSkill, searchTools finds the skill for a need among the tools the run may see.
			schemas.keySet().removeIf(name -> !security.hasToolPermission(registry.getTool(name)));
			AnnotatedTools.from(new SearchToolsTool(schemas, skills)).forEach(catalog::register);
		}
		McpServerRegistry mcp = McpServerRegistry.getInstance();
		for (String server : mcpServersOf(agent, person)) {
			for (Tool tool : mcp == null ? List.<Tool> of() : mcp.getTools(server)) {
				if (catalog.getTool(tool.name()) == null) {
					catalog.register(tool);
				}
			}
		}
		catalog.freeze();
		return catalog;
	}

	private static String responseOf(Conversation conversation) {
		List<Message> messages = conversation.messages();
		for (int n = messages.size() - 1; n >= 0; n--) {
			if (messages.get(n) instanceof AssistantMessage answer) {
				StringBuilder text = new StringBuilder();
				answer.content().stream().filter(TextContent.class::isInstance)
					.forEach(part -> text.append(((TextContent) part).text()));
				// A last reply of tool calls only, as when a limit stops the run between turns, is no answer.
				return text.length() == 0 ? null : text.toString();
			}
		}
		return null;
	}

}
