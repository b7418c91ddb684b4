/*
 * Converts a ConversationLog to a JSON string through the msgbuf data objects rooted at
 * PersistedConversationV2, and reads one back. Conversion walks down from turns to parts;
 * compaction parts carry whole messages, messages carry content parts, and delegation parts carry
 * child parts that are converted recursively. When writing, null strings become empty strings,
 * null instants become 0 and enums are stored by their name(). Reading undoes these mappings only
 * where it calls nullIfEmpty, instantOrNull or a similar check. The class holds no state, so the
 * static methods can be called from any thread.
 */
package com.cyrarix.tl.ai.core.session.persist;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.CompactionMarker;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.SystemMessage;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.CompactionSidecar;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.session.persist.messages.ApprovalPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.AssistantMessageDto;
import com.cyrarix.tl.ai.core.session.persist.messages.CitationDto;
import com.cyrarix.tl.ai.core.session.persist.messages.CompactionMarkerDto;
import com.cyrarix.tl.ai.core.session.persist.messages.CompactionPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.CompactionSidecarDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ContextCompositionDto;
import com.cyrarix.tl.ai.core.session.persist.messages.DelegationPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ErrorPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.InteractionPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.PersistedContent;
import com.cyrarix.tl.ai.core.session.persist.messages.PersistedConversationV2;
import com.cyrarix.tl.ai.core.session.persist.messages.PersistedMessage;
import com.cyrarix.tl.ai.core.session.persist.messages.PersistedPart;
import com.cyrarix.tl.ai.core.session.persist.messages.PersistedTurn;
import com.cyrarix.tl.ai.core.session.persist.messages.ReadSourceDto;
import com.cyrarix.tl.ai.core.session.persist.messages.SubagentPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.SystemMessageDto;
import com.cyrarix.tl.ai.core.session.persist.messages.SystemPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.TextPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ThinkingPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.TokenUsageDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ToolCallPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ToolResultMessageDto;
import com.cyrarix.tl.ai.core.session.persist.messages.ToolStateDto;
import com.cyrarix.tl.ai.core.session.persist.messages.TransactionPartDto;
import com.cyrarix.tl.ai.core.session.persist.messages.UserMessageDto;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

/**
 * Writes a {@link ConversationLog} as JSON ({@link PersistedConversationV2}) and reads it back.
 *
 * <p>
 * Parts and messages carry their kind in {@code type} ({@code text}, {@code thinking},
 * {@code toolCall}, ...) and their data in the property of that kind. Times are milliseconds since
 * the epoch.
 * </p>
 */
public final class ConversationLogSerializer {

	/**
	 * Holds no state, so there is nothing to create; all conversion goes through the static
	 * methods.
	 */
	private ConversationLogSerializer() {
		// Utility.
	}

	/** The log as JSON. */
	public static String toJson(ConversationLog log) {
		PersistedConversationV2 dto = PersistedConversationV2.create();
		// Turns are written in the order that log.turns() yields them, and fromJson adds them back
		// in that same order.
		for (Turn turn : log.turns()) {
			dto.addTurn(turn(turn));
		}
		StringW out = new StringW();
		// Try-with-resources closes the writer before out is read, so the JSON text is complete
		// when toString runs.
		try (JsonWriter json = new JsonWriter(out)) {
			dto.writeTo(json);
		} catch (IOException ex) {
			// The checked IOException is rethrown unchecked, so toJson declares no exception,
			// while fromJson, which parses its input, does.
			throw new IllegalStateException(ex);
		}
		return out.toString();
	}

	/** The log written by {@link #toJson(ConversationLog)}. */
	public static ConversationLog fromJson(String json) throws IOException {
		// Besides an IOException from the reader, reading fails with IllegalArgumentException on
		// an unknown part or message type or an unknown enum name, and Instant.parse fails on a
		// malformed readAt.
		PersistedConversationV2 dto = PersistedConversationV2.readPersistedConversationV2(new JsonReader(new StringR(json)));
		ConversationLog log = new ConversationLog();
		for (PersistedTurn turn : dto.getTurns()) {
			log.addTurn(turn(turn));
		}
		return log;
	}

	/**
	 * A null model, provider, turn context or HTML is written as an empty string, which
	 * turn(PersistedTurn) reads back as null through nullIfEmpty.
	 */
	private static PersistedTurn turn(Turn turn) {
		PersistedTurn dto = PersistedTurn.create()
			.setId(turn.id())
			.setTurnNumber(turn.turnNumber())
			.setTimestamp(millis(turn.timestamp()))
			.setModel(nonNull(turn.model()))
			.setProvider(nonNull(turn.provider()))
			.setUsage(usage(turn.usage()))
			.setTurnContext(nonNull(turn.turnContext()))
			.setContentHtml(nonNull(turn.contentHtml()));
		// The last-iteration usage is written only when it is set, so hasLastIterationUsage on
		// reading tells a missing value from an all-zero one; the total usage is always written,
		// at least as zeros.
		if (turn.lastIterationUsage() != null) {
			dto.setLastIterationUsage(usage(turn.lastIterationUsage()));
		}
		AgentEvent.ContextComposition composition = turn.contextComposition();
		if (composition != null) {
			// The composition's toolTokens are stored under the name toolDefinitionTokens, and a
			// null skill list is written as an empty one.
			dto.setContextComposition(ContextCompositionDto.create()
				.setSystemPromptTokens(composition.systemPromptTokens())
				.setToolDefinitionTokens(composition.toolTokens())
				.setMessageTokens(composition.messageTokens())
				.setToolResultTokens(composition.toolResultTokens())
				.setToolCount(composition.toolCount())
				.setLoadedSkills(composition.loadedSkills() == null ? List.of() : composition.loadedSkills()));
		}
		// The source's reference goes into the id property, and a null readAt is written as an
		// empty string; a set one is written in the ISO-8601 form of Instant.toString, which
		// Instant.parse reads back.
		for (ReadSource source : turn.sources()) {
			dto.addSource(ReadSourceDto.create().setKind(source.kind()).setId(source.reference())
				.setTitle(source.title()).setUrl(source.url()).setArchiveUrl(source.archiveUrl())
				.setReadAt(source.readAt() == null ? "" : source.readAt().toString()));
		}
		// userParts and assistantParts return copies taken under the turn's lock, so parts added
		// while this runs are not written.
		turn.userParts().forEach(part -> dto.addUserPart(part(part)));
		turn.assistantParts().forEach(part -> dto.addAssistantPart(part(part)));
		return dto;
	}

	/**
	 * The turn is rebuilt with its stored id, number and timestamp, not with the new UUID and
	 * current time that Turn(int) would give.
	 */
	private static Turn turn(PersistedTurn dto) {
		Turn turn = new Turn(dto.getId(), dto.getTurnNumber(), instant(dto.getTimestamp()));
		turn.setModel(nullIfEmpty(dto.getModel()));
		turn.setProvider(nullIfEmpty(dto.getProvider()));
		turn.setUsage(usage(dto.getUsage()));
		turn.setLastIterationUsage(dto.hasLastIterationUsage() ? usage(dto.getLastIterationUsage()) : null);
		turn.setTurnContext(nullIfEmpty(dto.getTurnContext()));
		turn.setContentHtml(nullIfEmpty(dto.getContentHtml()));
		if (dto.hasContextComposition()) {
			ContextCompositionDto c = dto.getContextComposition();
			// The DTO stores only the counts and the skills, so the composition's first argument
			// is an empty string, and its turn number and time come from the turn itself.
			turn.setContextComposition(new AgentEvent.ContextComposition("", dto.getTurnNumber(), turn.timestamp(),
				c.getSystemPromptTokens(), c.getToolDefinitionTokens(), c.getMessageTokens(), c.getToolResultTokens(),
				c.getToolCount(), List.copyOf(c.getLoadedSkills())));
		}
		List<ReadSource> sources = new ArrayList<>();
		for (ReadSourceDto s : dto.getSources()) {
			// The fifth ReadSource argument is not stored, so it is restored as an empty string;
			// an empty readAt becomes null.
			sources.add(new ReadSource(s.getKind(), s.getId(), s.getTitle(), s.getUrl(), "", s.getArchiveUrl(),
				s.getReadAt().isEmpty() ? null : Instant.parse(s.getReadAt())));
		}
		turn.setSources(sources);
		// User parts are set as a whole list, while assistant parts are added one by one because
		// Turn has no setter for its final assistant list.
		turn.setUserParts(parts(dto.getUserParts()));
		parts(dto.getAssistantParts()).forEach(turn::addAssistantPart);
		return turn;
	}

	private static List<Part> parts(List<PersistedPart> dtos) {
		List<Part> result = new ArrayList<>();
		for (PersistedPart dto : dtos) {
			result.add(part(dto));
		}
		return result;
	}

	/**
	 * The type string chosen here is the one that part(PersistedPart) switches on, and its data
	 * goes into the property for that kind. Enum fields such as status, event type and transaction
	 * type are stored by name() and must not be null here.
	 */
	private static PersistedPart part(Part part) {
		PersistedPart dto = PersistedPart.create().setId(part.id()).setTimestamp(millis(part.timestamp()));
		if (part instanceof Part.TextPart p) {
			TextPartDto data = TextPartDto.create().setText(nonNull(p.text()));
			// Citations are written in list order, each with all of its string fields made
			// non-null.
			p.citations().forEach(c -> data.addCitation(citation(c)));
			dto.setType("text").setTextData(data);
		} else if (part instanceof Part.ThinkingPart p) {
			dto.setType("thinking").setThinkingData(ThinkingPartDto.create().setText(nonNull(p.text()))
				.setContinuityToken(nonNull(p.continuityToken())).setProvider(nonNull(p.provider())));
		} else if (part instanceof Part.ToolCallPart p) {
			// A null mode is written as an empty string, which mode() reads back as null.
			dto.setType("toolCall").setToolCallData(ToolCallPartDto.create().setToolName(p.toolName())
				.setArgsJson(nonNull(p.argsJson())).setMode(p.mode() == null ? "" : p.mode().name())
				.setStatus(p.status().name()).setResult(nonNull(p.result())).setErrorMessage(nonNull(p.errorMessage()))
				.setDenyReason(nonNull(p.denyReason())).setDurationMs(p.durationMs()));
		} else if (part instanceof Part.ApprovalPart p) {
			// A null decision is written as an empty string and read back as null. A null
			// resolvedAt becomes 0, which instantOrNull reads back as null.
			dto.setType("approval").setApprovalData(ApprovalPartDto.create().setToolCallId(nonNull(p.toolCallId()))
				.setToolName(nonNull(p.toolName())).setArgsJson(nonNull(p.argsJson()))
				.setDisplayReason(nonNull(p.displayReason())).setMode(p.mode() == null ? "" : p.mode().name())
				.setDecision(p.decision() == null ? "" : p.decision().name()).setUserComment(nonNull(p.userComment()))
				.setResolvedAt(millis(p.resolvedAt())));
		} else if (part instanceof Part.InteractionPart p) {
			dto.setType("interaction").setInteractionData(InteractionPartDto.create()
				.setInteractionType(nonNull(p.interactionType())).setQuestion(nonNull(p.question()))
				.setHeader(nonNull(p.header())).setOptions(p.options()).setMultiSelect(p.multiSelect())
				.setUserResponse(nonNull(p.userResponse())).setResolvedAt(millis(p.resolvedAt())));
		} else if (part instanceof Part.CompactionPart p) {
			// The sidecar is written only when it is present, and its replacement messages go
			// through message(Message), so a compaction part holds whole messages.
			CompactionPartDto data = CompactionPartDto.create().setTokensBefore(p.tokensBefore())
				.setTokensAfter(p.tokensAfter()).setTrigger(nonNull(p.trigger()));
			if (p.sidecar() != null) {
				CompactionSidecarDto sidecar = CompactionSidecarDto.create()
					.setFingerprintVersion(p.sidecar().fingerprintVersion()).setFingerprint(p.sidecar().fingerprint());
				p.sidecar().replacementMessages().forEach(m -> sidecar.addReplacementMessage(message(m)));
				data.setSidecar(sidecar);
			}
			dto.setType("compaction").setCompactionData(data);
		} else if (part instanceof Part.ErrorPart p) {
			dto.setType("error").setErrorData(ErrorPartDto.create().setKind(nonNull(p.kind()))
				.setErrorMessage(nonNull(p.message())));
		} else if (part instanceof Part.SystemPart p) {
			dto.setType("system").setSystemData(SystemPartDto.create().setEventType(p.eventType().name())
				.setDetails(nonNull(p.details())));
		} else if (part instanceof Part.TransactionPart p) {
			dto.setType("transaction").setTransactionData(TransactionPartDto.create().setType(p.type().name())
				.setRevisionNumber(p.revisionNumber()).setReason(nonNull(p.reason())));
		} else if (part instanceof Part.DelegationPart p) {
			// childRunId is stored in the property named childSessionId. A delegation without a
			// stop reason is written with an empty string there, and reading uses that to tell a
			// started delegation from a completed one.
			DelegationPartDto data = DelegationPartDto.create().setFromAgent(nonNull(p.fromAgent()))
				.setToAgent(nonNull(p.toAgent())).setInputSummary(nonNull(p.inputSummary()))
				.setResultSummary(nonNull(p.resultSummary())).setChildSessionId(nonNull(p.childRunId()))
				.setDurationMs(p.durationMs()).setTurnsUsed(p.turnsUsed())
				.setStopReason(p.stopReason() == null ? "" : p.stopReason().name())
				.setParentToolCallId(nonNull(p.parentToolCallId()));
			if (p.totalUsage() != null) {
				data.setTotalUsage(usage(p.totalUsage()));
			}
			// Child parts are written by recursion, so delegations nested inside delegations keep
			// their whole tree.
			p.childParts().forEach(child -> data.addChildPart(part(child)));
			dto.setType("delegation").setDelegationData(data);
		} else if (part instanceof Part.SubagentPart p) {
			dto.setType("subagent").setSubagentData(SubagentPartDto.create().setSubagentId(nonNull(p.subagentId()))
				.setAgentName(nonNull(p.agentName())).setTask(nonNull(p.task()))
				.setParentToolCallId(nonNull(p.parentToolCallId())).setChildRunId(nonNull(p.childRunId()))
				.setStatus(p.status().name()).setSummary(nonNull(p.summary())));
		}
		// A part that matches none of the branches keeps only its id and timestamp, with no type
		// or data.
		return dto;
	}

	/**
	 * Enum fields are read with valueOf, which throws IllegalArgumentException for a name that no
	 * constant has.
	 */
	private static Part part(PersistedPart dto) {
		String id = dto.getId();
		// The part timestamp is read with instant, not instantOrNull, so a stored 0 becomes the
		// epoch instant and not null.
		Instant at = instant(dto.getTimestamp());
		switch (dto.getType()) {
			case "text": {
				List<Citation> citations = new ArrayList<>();
				dto.getTextData().getCitations().forEach(c -> citations.add(citation(c)));
				// The text is taken as stored, so a null text that was written as an empty string
				// comes back as an empty string.
				return new Part.TextPart(id, at, dto.getTextData().getText(), citations);
			}
			case "thinking": {
				ThinkingPartDto d = dto.getThinkingData();
				return new Part.ThinkingPart(id, at, d.getText(), nullIfEmpty(d.getContinuityToken()),
					nullIfEmpty(d.getProvider()));
			}
			case "toolCall": {
				ToolCallPartDto d = dto.getToolCallData();
				return new Part.ToolCallPart(id, at, d.getToolName(), d.getArgsJson(), mode(d.getMode()),
					Part.ToolCallStatus.valueOf(d.getStatus()), nullIfEmpty(d.getResult()),
					nullIfEmpty(d.getErrorMessage()), nullIfEmpty(d.getDenyReason()), d.getDurationMs());
			}
			case "approval": {
				ApprovalPartDto d = dto.getApprovalData();
				// Only the decision, the user comment and resolvedAt get their nulls back; the
				// other strings stay empty if they were null when written.
				return new Part.ApprovalPart(id, at, d.getToolCallId(), d.getToolName(), d.getArgsJson(),
					d.getDisplayReason(), mode(d.getMode()),
					d.getDecision().isEmpty() ? null : Part.ApprovalDecision.valueOf(d.getDecision()),
					nullIfEmpty(d.getUserComment()), instantOrNull(d.getResolvedAt()));
			}
			case "interaction": {
				InteractionPartDto d = dto.getInteractionData();
				// The options are copied into an unmodifiable list.
				return new Part.InteractionPart(id, at, d.getInteractionType(), d.getQuestion(), d.getHeader(),
					List.copyOf(d.getOptions()), d.isMultiSelect(), nullIfEmpty(d.getUserResponse()),
					instantOrNull(d.getResolvedAt()));
			}
			case "compaction": {
				CompactionPartDto d = dto.getCompactionData();
				CompactionSidecar sidecar = null;
				// hasSidecar tells whether a sidecar was written, so a compaction without one is
				// restored with a null sidecar.
				if (d.hasSidecar()) {
					List<Message> messages = new ArrayList<>();
					d.getSidecar().getReplacementMessages().forEach(m -> messages.add(message(m)));
					sidecar = new CompactionSidecar(d.getSidecar().getFingerprintVersion(),
						d.getSidecar().getFingerprint(), messages);
				}
				return new Part.CompactionPart(id, at, d.getTokensBefore(), d.getTokensAfter(), d.getTrigger(), sidecar);
			}
			case "error":
				return new Part.ErrorPart(id, at, dto.getErrorData().getKind(), dto.getErrorData().getErrorMessage());
			case "system":
				return new Part.SystemPart(id, at, Part.SystemEventType.valueOf(dto.getSystemData().getEventType()),
					dto.getSystemData().getDetails());
			case "transaction": {
				TransactionPartDto d = dto.getTransactionData();
				return new Part.TransactionPart(id, at, Part.TransactionType.valueOf(d.getType()), d.getRevisionNumber(),
					nullIfEmpty(d.getReason()));
			}
			case "delegation": {
				DelegationPartDto d = dto.getDelegationData();
				// The delegation is first rebuilt in its started state, and its children, read
				// recursively through parts, are added to the list that childParts() returns.
				Part.DelegationPart started = Part.DelegationPart.started(id, at, d.getFromAgent(), d.getToAgent(),
					d.getInputSummary(), d.getParentToolCallId());
				started.childParts().addAll(parts(d.getChildParts()));
				// An empty stop reason marks a delegation that never completed, which is returned
				// as started; otherwise completed adds the result fields, and usage is passed as
				// null when none was written.
				if (d.getStopReason().isEmpty()) {
					return started;
				}
				return started.completed(d.getResultSummary(), d.getChildSessionId(), d.getDurationMs(),
					d.getTurnsUsed(), d.hasTotalUsage() ? usage(d.getTotalUsage()) : null,
					StopReason.valueOf(d.getStopReason()));
			}
			case "subagent": {
				SubagentPartDto d = dto.getSubagentData();
				return new Part.SubagentPart(id, at, d.getSubagentId(), d.getAgentName(), d.getTask(),
					d.getParentToolCallId(), nullIfEmpty(d.getChildRunId()), Part.SubagentStatus.valueOf(d.getStatus()),
					nullIfEmpty(d.getSummary()));
			}
			default:
				// An unknown type stops the whole read instead of dropping that one part.
				throw new IllegalArgumentException("Unknown part type '" + dto.getType() + "' of part " + id + ".");
		}
	}

	/**
	 * Every string field is made non-null, but citation(CitationDto) does not map the empty
	 * strings back, so a null label, for example, is read back as an empty string.
	 */
	private static CitationDto citation(Citation c) {
		return CitationDto.create().setIndex(c.index()).setToolName(nonNull(c.toolName()))
			.setToolCallId(nonNull(c.toolCallId())).setKind(nonNull(c.kind())).setKindLabel(nonNull(c.kindLabel()))
			.setId(nonNull(c.id())).setLabel(nonNull(c.label())).setUrl(nonNull(c.url()))
			.setPassage(nonNull(c.passage())).setExcerpt(nonNull(c.excerpt())).setArchiveUrl(nonNull(c.archiveUrl()))
			.setArchivedAt(nonNull(c.archivedAt()));
	}

	private static Citation citation(CitationDto c) {
		return new Citation(c.getIndex(), c.getToolName(), c.getToolCallId(), c.getKind(), c.getKindLabel(), c.getId(),
			c.getLabel(), c.getUrl(), c.getPassage(), c.getExcerpt(), c.getArchiveUrl(), c.getArchivedAt());
	}

	private static PersistedMessage message(Message message) {
		// The message's kind goes into type and its data into the matching property, the same
		// layout that parts use.
		PersistedMessage dto = PersistedMessage.create().setId(message.id()).setTimestamp(millis(message.timestamp()));
		if (message instanceof UserMessage m) {
			// A null origin is written as an empty string, and message(PersistedMessage) reads
			// that back as Origin.USER.
			UserMessageDto data = UserMessageDto.create().setOrigin(m.origin() == null ? "" : m.origin().name());
			m.content().forEach(c -> data.addContent(content(c)));
			dto.setType("user").setUserData(data);
		} else if (message instanceof AssistantMessage m) {
			AssistantMessageDto data = AssistantMessageDto.create().setFinishReason(nonNull(m.finishReason()));
			if (m.usage() != null) {
				data.setUsage(usage(m.usage()));
			}
			m.content().forEach(c -> data.addContent(content(c)));
			dto.setType("assistant").setAssistantData(data);
		} else if (message instanceof ToolResultMessage m) {
			ToolStateDto state = ToolStateDto.create();
			// A Completed state writes its content only when content is not null, while a Failed
			// state writes error and synthetic instead. A state that is neither leaves its kind
			// unset.
			if (m.state() instanceof ToolState.Completed c) {
				state.setKind("completed").setResult(nonNull(c.result())).setStartTime(millis(c.startTime()))
					.setEndTime(millis(c.endTime())).setCompacted(c.compacted()).setSummary(nonNull(c.summary()))
					.setTruncationHint(c.truncationHint());
				if (c.content() != null) {
					c.content().forEach(x -> state.addContent(content(x)));
				}
			} else if (m.state() instanceof ToolState.Failed f) {
				state.setKind("failed").setError(nonNull(f.error())).setStartTime(millis(f.startTime()))
					.setEndTime(millis(f.endTime())).setSynthetic(f.synthetic());
			}
			dto.setType("toolResult").setToolResultData(ToolResultMessageDto.create().setToolCallId(m.toolCallId())
				.setToolName(m.toolName()).setState(state));
		} else if (message instanceof SystemMessage m) {
			dto.setType("system").setSystemData(SystemMessageDto.create().setContent(nonNull(m.content())));
		} else if (message instanceof CompactionMarker m) {
			dto.setType("marker").setMarkerData(CompactionMarkerDto.create().setMessagesSummarized(m.messagesSummarized())
				.setTokensBefore(m.tokensBefore()).setTrigger(nonNull(m.trigger())));
		}
		return dto;
	}

	private static Message message(PersistedMessage dto) {
		String id = dto.getId();
		Instant at = instant(dto.getTimestamp());
		switch (dto.getType()) {
			case "user": {
				UserMessageDto d = dto.getUserData();
				return new UserMessage(id, at, contents(d.getContent()),
					d.getOrigin().isEmpty() ? UserMessage.Origin.USER : UserMessage.Origin.valueOf(d.getOrigin()));
			}
			case "assistant": {
				AssistantMessageDto d = dto.getAssistantData();
				return new AssistantMessage(id, at, contents(d.getContent()), d.hasUsage() ? usage(d.getUsage()) : null,
					nullIfEmpty(d.getFinishReason()));
			}
			case "toolResult": {
				ToolResultMessageDto d = dto.getToolResultData();
				ToolStateDto s = d.getState();
				// Only the kind "failed" selects Failed; any other kind, including an empty one,
				// is read as Completed.
				ToolState state = "failed".equals(s.getKind())
					? new ToolState.Failed(s.getError(), instant(s.getStartTime()), instant(s.getEndTime()), s.isSynthetic())
					: new ToolState.Completed(s.getResult(), instant(s.getStartTime()), instant(s.getEndTime()),
						s.isCompacted(), nullIfEmpty(s.getSummary()), s.getTruncationHint(), contents(s.getContent()));
				return new ToolResultMessage(id, at, d.getToolCallId(), d.getToolName(), state);
			}
			case "system":
				return new SystemMessage(id, at, dto.getSystemData().getContent());
			case "marker": {
				CompactionMarkerDto d = dto.getMarkerData();
				return new CompactionMarker(id, at, d.getMessagesSummarized(), d.getTokensBefore(), d.getTrigger());
			}
			default:
				// As with parts, an unknown message type stops the whole read.
				throw new IllegalArgumentException("Unknown message type '" + dto.getType() + "' of message " + id + ".");
		}
	}

	/**
	 * Content parts use a flat DTO in which only the fields of the chosen type are set.
	 */
	private static PersistedContent content(ContentPart part) {
		PersistedContent dto = PersistedContent.create();
		if (part instanceof TextContent c) {
			dto.setType("text").setText(c.text());
		} else if (part instanceof ThinkingContent c) {
			dto.setType("thinking").setText(c.text()).setContinuityToken(nonNull(c.continuityToken()))
				.setProvider(nonNull(c.provider()));
		} else if (part instanceof ToolCall c) {
			dto.setType("toolCall").setToolCallId(c.id()).setToolName(c.name()).setArguments(nonNull(c.arguments()));
		} else if (part instanceof ImageContent c) {
			dto.setType("image").setUrl(nonNull(c.url())).setMediaType(nonNull(c.mediaType()));
		} else if (part instanceof PdfContent c) {
			dto.setType("pdf").setData(nonNull(c.data())).setMediaType(nonNull(c.mediaType()));
		}
		return dto;
	}

	private static List<ContentPart> contents(List<PersistedContent> dtos) {
		List<ContentPart> result = new ArrayList<>();
		for (PersistedContent dto : dtos) {
			// Unlike parts and messages, content of an unknown type does not throw. The default
			// branch reads it as TextContent, which is also how "text" itself is read.
			result.add(switch (dto.getType()) {
				case "thinking" -> new ThinkingContent(dto.getText(), nullIfEmpty(dto.getContinuityToken()),
					nullIfEmpty(dto.getProvider()));
				case "toolCall" -> new ToolCall(dto.getToolCallId(), dto.getToolName(), dto.getArguments());
				case "image" -> new ImageContent(dto.getUrl(), dto.getMediaType());
				case "pdf" -> new PdfContent(dto.getData(), dto.getMediaType());
				default -> new TextContent(dto.getText());
			});
		}
		return result;
	}

	private static TokenUsageDto usage(TokenUsage usage) {
		// A null usage is written as TokenUsage.EMPTY, so the DTO always carries numbers.
		TokenUsage u = usage == null ? TokenUsage.EMPTY : usage;
		return TokenUsageDto.create().setInputTokens(u.inputTokens()).setOutputTokens(u.outputTokens())
			.setThinkingTokens(u.thinkingTokens()).setCacheReadTokens(u.cacheReadTokens())
			.setCacheWriteTokens(u.cacheWriteTokens());
	}

	private static TokenUsage usage(TokenUsageDto u) {
		// A missing DTO becomes TokenUsage.EMPTY and never null.
		return u == null ? TokenUsage.EMPTY : new TokenUsage(u.getInputTokens(), u.getOutputTokens(),
			u.getThinkingTokens(), u.getCacheReadTokens(), u.getCacheWriteTokens());
	}

	private static ToolMode mode(String name) {
		// An empty or null name means no mode; any other name must match a ToolMode constant, or
		// valueOf throws.
		return name == null || name.isEmpty() ? null : ToolMode.valueOf(name);
	}

	private static long millis(Instant instant) {
		// A null instant is written as 0, for example a resolvedAt that was never set.
		return instant == null ? 0 : instant.toEpochMilli();
	}

	private static Instant instant(long millis) {
		return Instant.ofEpochMilli(millis);
	}

	/**
	 * Turns the 0 that millis writes for a null instant back into null; an instant exactly at the
	 * epoch would also come back as null.
	 */
	private static Instant instantOrNull(long millis) {
		return millis == 0 ? null : Instant.ofEpochMilli(millis);
	}

	private static String nonNull(String value) {
		// Keeps the JSON free of null strings; nullIfEmpty is the reverse mapping on reading.
		return value == null ? "" : value;
	}

	private static String nullIfEmpty(String value) {
		// Both null and "" become null, so the two cannot be told apart after a round trip.
		return value == null || value.isEmpty() ? null : value;
	}
}
