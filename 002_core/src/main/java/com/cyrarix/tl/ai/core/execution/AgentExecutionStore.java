package com.cyrarix.tl.ai.core.execution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.execution.model.UserMemory;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.session.persist.ConversationLogSerializer;
import com.cyrarix.util.model.ModelService;

/**
 * Keeps the sessions of agents, their runs (executions), their questions to users and the notes
 * agents keep about users, as objects of the model module {@code tl.ai.execution}.
 */
@ServiceDependencies({
	ModelService.Module.class,
})
public class AgentExecutionStore extends ConfiguredManagedClass<AgentExecutionStore.Config<?>> {

	/** The kinds of sessions (classifiers of {@code SessionKind}). */
	public enum SessionKind {
		/** A background job. */
		BACKGROUND,
		/** A chat with a user. */
		CHAT,
		/** A scheduled job. */
		SCHEDULED,
		/** A call from a script. */
		SCRIPT;
	}

	/** The states of a run (classifiers of {@code ExecutionStatus}). */
	public enum ExecutionStatus {
		/** Stopped by the user. */
		CANCELLED,
		/** Done. */
		COMPLETE,
		/** Failed. */
		ERROR,
		/** Not run, e.g. over budget. */
		REJECTED,
		/** Running. */
		RUNNING;
	}

	/** The types of questions to users (classifiers of {@code InteractionType}). */
	public enum InteractionType {
		/** Approval of a tool call. */
		APPROVAL,
		/** A choice between options. */
		CHOICE,
		/** A free question. */
		QUESTION;
	}

	/** The states of questions to users (classifiers of {@code InteractionState}). */
	public enum InteractionState {
		/** Withdrawn. */
		CANCELLED,
		/** Waiting. */
		PENDING,
		/** Answered. */
		RESOLVED,
		/** Nobody answered in time. */
		TIMED_OUT;
	}

	/** The kinds of notes about users (classifiers of {@code MemoryKind}). */
	public enum MemoryKind {
		/** A fact about the user. */
		FACT,
		/** Feedback of the user on the agent's work. */
		FEEDBACK,
		/** A preference of the user. */
		PREFERENCE;

		/** The kind of the given name, in any case, or {@code null}. */
		public static MemoryKind byName(String name) {
			if (name == null) {
				return null;
			}
			try {
				return valueOf(name.strip().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
	}

	/** Configuration of the {@link AgentExecutionStore}. */
	public interface Config<I extends AgentExecutionStore> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link AgentExecutionStore}. */
	public static final class Module extends TypedRuntimeModule<AgentExecutionStore> {

		/** The instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<AgentExecutionStore> getImplementation() {
			return AgentExecutionStore.class;
		}
	}

	/** Created by the module. */
	public AgentExecutionStore(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/** The running store. */
	public static AgentExecutionStore getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Creates a session of the given kind for the given owner.
	 */
	public AgentSession createSession(SessionKind kind, Person owner, String title) {
		return inTransaction("Create agent session", () -> {
			AgentSession session = TlAiExecutionFactory.getInstance().createAgentSession();
			Date now = new Date();
			session.setKind(classifier(TlAiExecutionFactory.SESSION_KIND_ENUM, kind));
			session.setOwner(owner);
			session.setTitle(title);
			session.setDisplayName(title);
			session.setCreatedAt(now);
			session.setLastUpdated(now);
			return session;
		});
	}

	/**
	 * The session with the given id (see {@link #idOf(TLObject)}), or {@code null}.
	 */
	public AgentSession findSessionById(String id) {
		if (id == null) {
			return null;
		}
		for (AgentSession session : all(TlAiExecutionFactory.getAgentSessionType(), AgentSession.class)) {
			if (id.equals(idOf(session))) {
				return session;
			}
		}
		return null;
	}

	/**
	 * The runs of the given session, in the order they started.
	 */
	public List<AgentExecution> executionsOf(AgentSession session) {
		List<AgentExecution> result = new ArrayList<>();
		for (AgentExecution execution : all(TlAiExecutionFactory.getAgentExecutionType(), AgentExecution.class)) {
			if (execution.getSession() == session) {
				result.add(execution);
			}
		}
		result.sort(Comparator.comparing(AgentExecution::getStartedAt, Comparator.nullsLast(Comparator.naturalOrder())));
		return result;
	}

	/**
	 * The run with the given run id, or {@code null}.
	 */
	public AgentExecution findExecution(String runId) {
		if (runId == null) {
			return null;
		}
		for (AgentExecution execution : all(TlAiExecutionFactory.getAgentExecutionType(), AgentExecution.class)) {
			if (runId.equals(execution.getRunId())) {
				return execution;
			}
		}
		return null;
	}

	/**
	 * Records that a run started in the given session.
	 *
	 * @param parent
	 *        The run that started this one, or {@code null} for a lead run.
	 * @param provider
	 *        The provider of the model, or {@code null}.
	 */
	public AgentExecution beginExecution(AgentSession session, String runId, String agentName, String model,
			AgentExecution parent, String provider) {
		return inTransaction("Begin agent run", () -> {
			AgentExecution execution = TlAiExecutionFactory.getInstance().createAgentExecution();
			execution.setSession(session);
			execution.setRunId(runId);
			execution.setAgentName(agentName);
			execution.setDisplayName(agentName);
			execution.setModel(model);
			execution.setProvider(provider);
			execution.setParentExecution(parent);
			execution.setStartedAt(new Date());
			execution.setStatus(classifier(TlAiExecutionFactory.EXECUTION_STATUS_ENUM, ExecutionStatus.RUNNING));
			if (session != null) {
				session.setLastUpdated(new Date());
			}
			return execution;
		});
	}

	/**
	 * Records that a run ended.
	 *
	 * @param response
	 *        The answer of the run, or {@code null}.
	 * @param usage
	 *        The tokens the run used, or {@code null}.
	 * @param errorMessage
	 *        Why the run failed, or {@code null}.
	 * @param transcript
	 *        The chat log of the run as JSON (see {@link ConversationLogSerializer}), or {@code null}.
	 */
	public void finishExecution(AgentExecution execution, ExecutionStatus status, StopReason stopReason,
			String response, TokenUsage usage, String errorMessage, String transcript) {
		inTransaction("End agent run", () -> {
			execution.setStatus(classifier(TlAiExecutionFactory.EXECUTION_STATUS_ENUM, status));
			execution.setStopReason(stopReason == null ? null : stopReason.name());
			execution.setResponse(response);
			execution.setErrorMessage(errorMessage);
			execution.setTranscript(transcript);
			if (usage != null) {
				execution.setInputTokens(Long.valueOf(usage.inputTokens()));
				execution.setOutputTokens(Long.valueOf(usage.outputTokens()));
				execution.setThinkingTokens(Long.valueOf(usage.thinkingTokens()));
				execution.setCacheReadTokens(Long.valueOf(usage.cacheReadTokens()));
				execution.setCacheWriteTokens(Long.valueOf(usage.cacheWriteTokens()));
			}
			Date now = new Date();
			execution.setEndedAt(now);
			if (execution.getSession() != null) {
				execution.getSession().setLastUpdated(now);
			}
			return null;
		});
	}

	/**
	 * Keeps a note about the given user.
	 *
	 * @param execution
	 *        The run that makes the note, or {@code null}.
	 */
	public UserMemory createMemory(Person owner, MemoryKind kind, String text, AgentExecution execution) {
		return inTransaction("Keep a note", () -> {
			UserMemory memory = TlAiExecutionFactory.getInstance().createUserMemory();
			memory.setOwner(owner);
			memory.setKind(classifier(TlAiExecutionFactory.MEMORY_KIND_ENUM, kind));
			memory.setText(text);
			memory.setDisplayName(text);
			memory.setCreatedAt(new Date());
			if (execution != null) {
				memory.setRunId(execution.getRunId());
				memory.setSession(execution.getSession());
			}
			return memory;
		});
	}

	/**
	 * The notes about the given user, the newest first.
	 *
	 * @param limit
	 *        The most notes to give, or 0 for all.
	 */
	public List<UserMemory> memoriesOf(Person owner, int limit) {
		List<UserMemory> result = new ArrayList<>();
		for (UserMemory memory : all(TlAiExecutionFactory.getUserMemoryType(), UserMemory.class)) {
			if (memory.getOwner() != null && memory.getOwner().equals(owner)) {
				result.add(memory);
			}
		}
		result.sort(Comparator.comparing(UserMemory::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder())));
		return limit > 0 && result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
	}

	/** The kind of the given note, or {@code null}. */
	public static MemoryKind memoryKindOf(UserMemory memory) {
		TLClassifier kind = memory.getKind();
		return kind == null ? null : MemoryKind.byName(kind.getName());
	}

	/**
	 * Replaces the part with the id of the given one in the stored transcript of the given run.
	 */
	public void replaceTranscriptPart(AgentExecution execution, Part.SubagentPart replacement) {
		// The transcript is written as a whole when the run ends; until then there is nothing to
		// patch.
		if (execution == null || execution.getTranscript() == null) {
			return;
		}
		ConversationLog log;
		try {
			log = ConversationLogSerializer.fromJson(execution.getTranscript());
		} catch (IOException | RuntimeException ex) {
			Logger.warn("The transcript of run " + execution.getRunId() + " cannot be read: " + ex.getMessage(),
				AgentExecutionStore.class);
			return;
		}
		for (Turn turn : log.turns()) {
			if (turn.findPart(replacement.id()) != null) {
				turn.updatePart(replacement.id(), replacement);
				String json = ConversationLogSerializer.toJson(log);
				inTransaction("Update transcript", () -> {
					execution.setTranscript(json);
					return null;
				});
				return;
			}
		}
	}

	/** The id of a stored object, as {@link #findSessionById(String)} takes it. */
	public static String idOf(TLObject object) {
		return object.tId().asString();
	}

	/** The classifier of the given enum constant in the given enumeration of the model. */
	static TLClassifier classifier(String enumeration, Enum<?> value) {
		if (value == null) {
			return null;
		}
		return ((com.cyrarix.model.TLEnumeration) ModelService.getApplicationModel()
			.getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(enumeration))
				.getClassifier(value.name());
	}

	static <T> List<T> all(com.cyrarix.model.TLClass type, Class<T> expected) {
		return new ArrayList<>(MetaElementUtil.getAllInstancesOf(type, expected));
	}

	/** Runs the given change in a transaction of its own, or in the one that is open. */
	public static <T> T inTransaction(String label, Supplier<T> change) {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text(label))) {
			T result = change.get();
			tx.commit();
			return result;
		}
	}
}
