/*
 * Resolves the types, attributes and enumeration values of the "tl.ai.execution" model module by
 * name, and creates instances of its classes. Each static getter fetches the module from the
 * application model on every call, with no caching, then picks a type by name, a part of that type
 * by name, or a classifier of an enumeration by name, and casts the result to the expected model
 * interface. Attribute getters call their type getter first, and classifier getters call their
 * enumeration getter first, so each of them depends on the module being present in the application
 * model when it runs. The create methods pass the resolved class to the inherited createObject and
 * cast the result to the matching element interface. getInstance returns the factory registered
 * under the same module name.
 */
package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLProperty;
import com.cyrarix.model.TLReference;
import com.cyrarix.util.model.ModelService;

/**
 * Holds no instance state. Apart from the constants and static lookups, it offers final create
 * methods, and callers reach an instance through getInstance rather than by constructing one.
 */
public class TlAiExecutionFactory extends AbstractElementFactory {

	/**
	 * Module name passed to getModule in every type and enumeration lookup, and to getFactoryFor
	 * in getInstance, so changing this one value moves all of them to another module together.
	 */
	public static final String TL_AI_EXECUTION_STRUCTURE = "tl.ai.execution";

	/**
	 * Type name of the SessionKind enumeration in the module. The four constants after it are
	 * classifier names that the SessionKind classifier getters resolve against this enumeration
	 * only.
	 */
	public static final String SESSION_KIND_ENUM = "SessionKind";

	public static final String BACKGROUND_SESSION_KIND_CLASSIFIER = "BACKGROUND";

	public static final String CHAT_SESSION_KIND_CLASSIFIER = "CHAT";

	public static final String SCHEDULED_SESSION_KIND_CLASSIFIER = "SCHEDULED";

	public static final String SCRIPT_SESSION_KIND_CLASSIFIER = "SCRIPT";

	/**
	 * Type name of the ExecutionStatus enumeration. Its classifier names CANCELLED and COMPLETE
	 * also appear in other enumerations below, but each getter resolves a name only within its own
	 * enumeration.
	 */
	public static final String EXECUTION_STATUS_ENUM = "ExecutionStatus";

	/**
	 * Holds the same text as CANCELLED_INTERACTION_STATE_CLASSIFIER, yet the two are looked up in
	 * different enumerations, so renaming a classifier in one enumeration means changing only the
	 * constant used with that enumeration.
	 */
	public static final String CANCELLED_EXECUTION_STATUS_CLASSIFIER = "CANCELLED";

	public static final String COMPLETE_EXECUTION_STATUS_CLASSIFIER = "COMPLETE";

	public static final String ERROR_EXECUTION_STATUS_CLASSIFIER = "ERROR";

	public static final String REJECTED_EXECUTION_STATUS_CLASSIFIER = "REJECTED";

	public static final String RUNNING_EXECUTION_STATUS_CLASSIFIER = "RUNNING";

	/**
	 * Type name of the InteractionType enumeration, resolved by getInteractionTypeEnum. The three
	 * following names are looked up in it by the APPROVAL, CHOICE and QUESTION getters.
	 */
	public static final String INTERACTION_TYPE_ENUM = "InteractionType";

	public static final String APPROVAL_INTERACTION_TYPE_CLASSIFIER = "APPROVAL";

	public static final String CHOICE_INTERACTION_TYPE_CLASSIFIER = "CHOICE";

	public static final String QUESTION_INTERACTION_TYPE_CLASSIFIER = "QUESTION";

	/**
	 * Type name of the InteractionState enumeration. Its TIMED_OUT classifier is read by
	 * getTIMEDOUTInteractionStateClassifier, whose method name drops the underscore while the
	 * constant keeps it.
	 */
	public static final String INTERACTION_STATE_ENUM = "InteractionState";

	public static final String CANCELLED_INTERACTION_STATE_CLASSIFIER = "CANCELLED";

	public static final String PENDING_INTERACTION_STATE_CLASSIFIER = "PENDING";

	public static final String RESOLVED_INTERACTION_STATE_CLASSIFIER = "RESOLVED";

	public static final String TIMED_OUT_INTERACTION_STATE_CLASSIFIER = "TIMED_OUT";

	/**
	 * Type name of the MemoryKind enumeration, whose three classifier names follow and are
	 * resolved by the FACT, FEEDBACK and PREFERENCE getters.
	 */
	public static final String MEMORY_KIND_ENUM = "MemoryKind";

	public static final String FACT_MEMORY_KIND_CLASSIFIER = "FACT";

	public static final String FEEDBACK_MEMORY_KIND_CLASSIFIER = "FEEDBACK";

	public static final String PREFERENCE_MEMORY_KIND_CLASSIFIER = "PREFERENCE";

	/**
	 * Type name of the ResearchEffort enumeration, with the DEEP, QUICK and STANDARD classifier
	 * names following it.
	 */
	public static final String RESEARCH_EFFORT_ENUM = "ResearchEffort";

	public static final String DEEP_RESEARCH_EFFORT_CLASSIFIER = "DEEP";

	public static final String QUICK_RESEARCH_EFFORT_CLASSIFIER = "QUICK";

	public static final String STANDARD_RESEARCH_EFFORT_CLASSIFIER = "STANDARD";

	/**
	 * Type name of the ResearchStatus enumeration. COMPLETE below has the same text as
	 * COMPLETE_EXECUTION_STATUS_CLASSIFIER but is resolved against this enumeration.
	 */
	public static final String RESEARCH_STATUS_ENUM = "ResearchStatus";

	public static final String COMPLETE_RESEARCH_STATUS_CLASSIFIER = "COMPLETE";

	public static final String PARTIAL_RESEARCH_STATUS_CLASSIFIER = "PARTIAL";

	/**
	 * Each deprecated node name sits beside a KO_NAME constant. For ArchivedPage both hold the
	 * same text, and getArchivedPageType looks the type up by a string literal with that text
	 * rather than by either constant.
	 */
	@Deprecated
	public static final String ARCHIVED_PAGE_NODE = "ArchivedPage";

	public static final String KO_NAME_ARCHIVED_PAGE = "ArchivedPage";

	@Deprecated
	public static final String RESEARCH_RUN_NODE = "ResearchRun";

	/**
	 * Its text differs from "ResearchRun", the literal that getResearchRunType looks up, and the
	 * research source and finding KO_NAME constants below hold the same text as this one. Changing
	 * any of these three values does not change which type the research getters resolve.
	 */
	public static final String KO_NAME_RESEARCH_RUN = "GenericObject";

	@Deprecated
	public static final String RESEARCH_SOURCE_NODE = "ResearchSource";

	public static final String KO_NAME_RESEARCH_SOURCE = "GenericObject";

	@Deprecated
	public static final String RESEARCH_FINDING_NODE = "ResearchFinding";

	public static final String KO_NAME_RESEARCH_FINDING = "GenericObject";

	@Deprecated
	public static final String AGENT_SESSION_NODE = "AgentSession";

	/**
	 * Used by getAgentSessionType as the type name, so changing this value changes the type
	 * resolved by that getter and by every AgentSession attribute getter. The execution, task and
	 * user memory KO_NAME constants play the same role for their getters.
	 */
	public static final String KO_NAME_AGENT_SESSION = "AgentSession";

	@Deprecated
	public static final String AGENT_EXECUTION_NODE = "AgentExecution";

	public static final String KO_NAME_AGENT_EXECUTION = "AgentExecution";

	@Deprecated
	public static final String INTERACTION_REQUEST_NODE = "InteractionRequest";

	/**
	 * Its text differs from "InteractionRequest", the literal passed by getInteractionRequestType,
	 * which does not read this constant.
	 */
	public static final String KO_NAME_INTERACTION_REQUEST = "AgentInteractionRequest";

	@Deprecated
	public static final String AGENT_TASK_NODE = "AgentTask";

	public static final String KO_NAME_AGENT_TASK = "AgentTask";

	@Deprecated
	public static final String USER_MEMORY_NODE = "UserMemory";

	public static final String KO_NAME_USER_MEMORY = "UserMemory";

	/**
	 * Every type getter walks application model, module and type on each call. The cast to TLClass
	 * throws ClassCastException if the part found under this name is not a class. A null lookup
	 * result passes the cast as null, and the first attribute getter that uses it then fails with
	 * NullPointerException.
	 */
	public static TLClass getArchivedPageType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType("ArchivedPage");
		}
	}

	/**
	 * Attribute getters resolve the owning type again on each call, then look up the part by name.
	 * The cast to TLProperty or TLReference must match how that part is declared in the model,
	 * otherwise the call throws ClassCastException. If getPart yields null, the getter returns
	 * null.
	 */
	public static TLProperty getContentArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("content");
		}
	}

	public static TLProperty getContentHashArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("contentHash");
		}
	}

	public static TLProperty getFetchedAtArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("fetchedAt");
		}
	}

	public static TLProperty getHandleArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("handle");
		}
	}

	/**
	 * owner is resolved as a reference here, and the owner getters of ResearchRun, AgentSession
	 * and UserMemory follow the same pattern against their own types.
	 */
	public static TLReference getOwnerArchivedPageAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getArchivedPageType().getPart("owner");
		}
	}

	public static TLProperty getTitleArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("title");
		}
	}

	public static TLProperty getUrlArchivedPageAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getArchivedPageType().getPart("url");
		}
	}

	/**
	 * The type is found under the literal "ResearchRun", equal to the deprecated
	 * RESEARCH_RUN_NODE, not under KO_NAME_RESEARCH_RUN.
	 */
	public static TLClass getResearchRunType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType("ResearchRun");
		}
	}

	/**
	 * alsoRead, citedSources, findings and sources are all cast to TLReference, so each must be
	 * declared as a reference on ResearchRun in the model.
	 */
	public static TLReference getAlsoReadResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("alsoRead");
		}
	}

	public static TLReference getCitedSourcesResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("citedSources");
		}
	}

	public static TLProperty getDocumentResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("document");
		}
	}

	/**
	 * effort and status are cast to TLReference on ResearchRun. The status parts of AgentSession
	 * and AgentTask are cast to TLProperty, so a part name shared across types does not fix its
	 * kind.
	 */
	public static TLReference getEffortResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("effort");
		}
	}

	public static TLReference getExecutionResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("execution");
		}
	}

	public static TLReference getFindingsResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("findings");
		}
	}

	public static TLProperty getFinishedResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("finished");
		}
	}

	public static TLReference getOwnerResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("owner");
		}
	}

	public static TLProperty getPlanResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("plan");
		}
	}

	public static TLProperty getQuestionResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("question");
		}
	}

	public static TLProperty getReportResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("report");
		}
	}

	public static TLReference getSourcesResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("sources");
		}
	}

	public static TLProperty getStartedResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("started");
		}
	}

	public static TLReference getStatusResearchRunAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchRunType().getPart("status");
		}
	}

	public static TLProperty getTokensResearchRunAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchRunType().getPart("tokens");
		}
	}

	/**
	 * Looked up by the literal "ResearchSource", which equals the deprecated RESEARCH_SOURCE_NODE.
	 */
	public static TLClass getResearchSourceType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType("ResearchSource");
		}
	}

	public static TLProperty getCitedResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("cited");
		}
	}

	public static TLProperty getFootnoteResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("footnote");
		}
	}

	/**
	 * kind is cast to TLProperty on ResearchSource but to TLReference on AgentSession and
	 * UserMemory. Copying a getter between types therefore needs the cast checked against the
	 * model.
	 */
	public static TLProperty getKindResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("kind");
		}
	}

	public static TLProperty getDisplayNameResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("displayName");
		}
	}

	/**
	 * object and page are references on ResearchSource, while the other source parts in this group
	 * are properties.
	 */
	public static TLReference getObjectResearchSourceAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchSourceType().getPart("object");
		}
	}

	public static TLReference getPageResearchSourceAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchSourceType().getPart("page");
		}
	}

	public static TLProperty getReadAtResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("readAt");
		}
	}

	public static TLProperty getTitleResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("title");
		}
	}

	public static TLProperty getUrlResearchSourceAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchSourceType().getPart("url");
		}
	}

	/**
	 * Looked up by the literal "ResearchFinding", which equals the deprecated
	 * RESEARCH_FINDING_NODE.
	 */
	public static TLClass getResearchFindingType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType("ResearchFinding");
		}
	}

	public static TLProperty getClaimResearchFindingAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchFindingType().getPart("claim");
		}
	}

	public static TLProperty getFindingIdResearchFindingAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchFindingType().getPart("findingId");
		}
	}

	public static TLProperty getQuoteResearchFindingAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getResearchFindingType().getPart("quote");
		}
	}

	/**
	 * recordedBy and source are the two references of ResearchFinding. claim, findingId and quote
	 * are properties.
	 */
	public static TLReference getRecordedByResearchFindingAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchFindingType().getPart("recordedBy");
		}
	}

	public static TLReference getSourceResearchFindingAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getResearchFindingType().getPart("source");
		}
	}

	/**
	 * Unlike the research types, this lookup reads KO_NAME_AGENT_SESSION, so the constant and the
	 * model name must stay in step.
	 */
	public static TLClass getAgentSessionType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.KO_NAME_AGENT_SESSION);
		}
	}

	public static TLProperty getCreatedAtAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("createdAt");
		}
	}

	public static TLProperty getDisplayNameAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("displayName");
		}
	}

	/**
	 * kind is a reference on AgentSession, and owner and subject below are references too. The
	 * remaining session parts are properties.
	 */
	public static TLReference getKindAgentSessionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentSessionType().getPart("kind");
		}
	}

	public static TLProperty getLastUpdatedAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("lastUpdated");
		}
	}

	public static TLProperty getMetadataAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("metadata");
		}
	}

	public static TLReference getOwnerAgentSessionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentSessionType().getPart("owner");
		}
	}

	/**
	 * status is a TLProperty on AgentSession, whereas the AgentExecution and ResearchRun status
	 * getters cast to TLReference.
	 */
	public static TLProperty getStatusAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("status");
		}
	}

	/**
	 * subject is a reference here but a property on AgentTask.
	 */
	public static TLReference getSubjectAgentSessionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentSessionType().getPart("subject");
		}
	}

	public static TLProperty getTitleAgentSessionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentSessionType().getPart("title");
		}
	}

	/**
	 * Resolved through KO_NAME_AGENT_EXECUTION. Every AgentExecution attribute getter below calls
	 * this first.
	 */
	public static TLClass getAgentExecutionType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.KO_NAME_AGENT_EXECUTION);
		}
	}

	public static TLProperty getAgentNameAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("agentName");
		}
	}

	/**
	 * The token-count parts (cacheReadTokens, cacheWriteTokens, inputTokens, outputTokens,
	 * thinkingTokens) are each fetched as separate properties by their own getter.
	 */
	public static TLProperty getCacheReadTokensAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("cacheReadTokens");
		}
	}

	public static TLProperty getCacheWriteTokensAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("cacheWriteTokens");
		}
	}

	public static TLProperty getCancelRequestedAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("cancelRequested");
		}
	}

	public static TLProperty getDisplayNameAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("displayName");
		}
	}

	public static TLProperty getEndedAtAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("endedAt");
		}
	}

	public static TLProperty getErrorMessageAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("errorMessage");
		}
	}

	public static TLProperty getInputTokensAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("inputTokens");
		}
	}

	public static TLProperty getModelAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("model");
		}
	}

	public static TLProperty getOutputTokensAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("outputTokens");
		}
	}

	/**
	 * parentExecution, session and status are the references of AgentExecution. All of its other
	 * getters cast to TLProperty.
	 */
	public static TLReference getParentExecutionAgentExecutionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentExecutionType().getPart("parentExecution");
		}
	}

	public static TLProperty getProviderAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("provider");
		}
	}

	public static TLProperty getResponseAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("response");
		}
	}

	public static TLProperty getRunIdAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("runId");
		}
	}

	public static TLReference getSessionAgentExecutionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentExecutionType().getPart("session");
		}
	}

	public static TLProperty getStartedAtAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("startedAt");
		}
	}

	public static TLReference getStatusAgentExecutionAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentExecutionType().getPart("status");
		}
	}

	public static TLProperty getStopReasonAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("stopReason");
		}
	}

	public static TLProperty getThinkingTokensAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("thinkingTokens");
		}
	}

	/**
	 * cost, displayCost and displayCurrency are three distinct properties, each looked up by its
	 * own part name.
	 */
	public static TLProperty getCostAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("cost");
		}
	}

	public static TLProperty getDisplayCostAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("displayCost");
		}
	}

	public static TLProperty getDisplayCurrencyAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("displayCurrency");
		}
	}

	public static TLProperty getTranscriptAgentExecutionAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentExecutionType().getPart("transcript");
		}
	}

	/**
	 * Looked up by the literal "InteractionRequest", which equals the deprecated
	 * INTERACTION_REQUEST_NODE, while KO_NAME_INTERACTION_REQUEST holds other text.
	 */
	public static TLClass getInteractionRequestType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType("InteractionRequest");
		}
	}

	public static TLProperty getCreatedAtInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("createdAt");
		}
	}

	public static TLProperty getDisplayNameInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("displayName");
		}
	}

	/**
	 * execution, responder, state and type are references on InteractionRequest. The remaining
	 * parts, such as payload, prompt and resolution, are properties.
	 */
	public static TLReference getExecutionInteractionRequestAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getInteractionRequestType().getPart("execution");
		}
	}

	public static TLProperty getHeaderInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("header");
		}
	}

	public static TLProperty getPayloadInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("payload");
		}
	}

	public static TLProperty getPromptInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("prompt");
		}
	}

	public static TLProperty getRequestIdInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("requestId");
		}
	}

	public static TLProperty getResolutionInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("resolution");
		}
	}

	public static TLProperty getResolvedAtInteractionRequestAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getInteractionRequestType().getPart("resolvedAt");
		}
	}

	public static TLReference getResponderInteractionRequestAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getInteractionRequestType().getPart("responder");
		}
	}

	public static TLReference getStateInteractionRequestAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getInteractionRequestType().getPart("state");
		}
	}

	public static TLReference getTypeInteractionRequestAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getInteractionRequestType().getPart("type");
		}
	}

	/**
	 * Resolved through KO_NAME_AGENT_TASK. Its attribute getters include lastTouchedByExecution
	 * and session as references.
	 */
	public static TLClass getAgentTaskType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.KO_NAME_AGENT_TASK);
		}
	}

	public static TLProperty getContentAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("content");
		}
	}

	public static TLProperty getDisplayNameAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("displayName");
		}
	}

	public static TLReference getLastTouchedByExecutionAgentTaskAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentTaskType().getPart("lastTouchedByExecution");
		}
	}

	public static TLProperty getOrdinalAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("ordinal");
		}
	}

	public static TLReference getSessionAgentTaskAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getAgentTaskType().getPart("session");
		}
	}

	public static TLProperty getStatusAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("status");
		}
	}

	/**
	 * subject is cast to TLProperty on AgentTask, unlike the AgentSession getter of the same part
	 * name, which expects a reference.
	 */
	public static TLProperty getSubjectAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("subject");
		}
	}

	public static TLProperty getTaskIdAgentTaskAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getAgentTaskType().getPart("taskId");
		}
	}

	/**
	 * Resolved through KO_NAME_USER_MEMORY. kind, owner and session are the references of this
	 * type.
	 */
	public static TLClass getUserMemoryType() {
		{
			return (TLClass) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.KO_NAME_USER_MEMORY);
		}
	}

	public static TLProperty getCreatedAtUserMemoryAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getUserMemoryType().getPart("createdAt");
		}
	}

	public static TLProperty getDisplayNameUserMemoryAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getUserMemoryType().getPart("displayName");
		}
	}

	public static TLReference getKindUserMemoryAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getUserMemoryType().getPart("kind");
		}
	}

	public static TLReference getOwnerUserMemoryAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getUserMemoryType().getPart("owner");
		}
	}

	public static TLProperty getRunIdUserMemoryAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getUserMemoryType().getPart("runId");
		}
	}

	public static TLReference getSessionUserMemoryAttr() {
		{
			return (TLReference) TlAiExecutionFactory.getUserMemoryType().getPart("session");
		}
	}

	public static TLProperty getTextUserMemoryAttr() {
		{
			return (TLProperty) TlAiExecutionFactory.getUserMemoryType().getPart("text");
		}
	}

	/**
	 * Enumeration getters cast the looked-up type to TLEnumeration. A type of another kind under
	 * this name makes every dependent classifier getter throw ClassCastException.
	 */
	public static TLEnumeration getSessionKindEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.SESSION_KIND_ENUM);
		}
	}

	/**
	 * Classifier getters resolve the enumeration anew on each call and ask it for the classifier
	 * named by the constant. The result of getClassifier is returned without a cast.
	 */
	public static TLClassifier getBACKGROUNDSessionKindClassifier() {
		{
			return TlAiExecutionFactory.getSessionKindEnum().getClassifier(TlAiExecutionFactory.BACKGROUND_SESSION_KIND_CLASSIFIER);
		}
	}

	public static TLClassifier getCHATSessionKindClassifier() {
		{
			return TlAiExecutionFactory.getSessionKindEnum().getClassifier(TlAiExecutionFactory.CHAT_SESSION_KIND_CLASSIFIER);
		}
	}

	public static TLClassifier getSCHEDULEDSessionKindClassifier() {
		{
			return TlAiExecutionFactory.getSessionKindEnum().getClassifier(TlAiExecutionFactory.SCHEDULED_SESSION_KIND_CLASSIFIER);
		}
	}

	public static TLClassifier getSCRIPTSessionKindClassifier() {
		{
			return TlAiExecutionFactory.getSessionKindEnum().getClassifier(TlAiExecutionFactory.SCRIPT_SESSION_KIND_CLASSIFIER);
		}
	}

	public static TLEnumeration getExecutionStatusEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.EXECUTION_STATUS_ENUM);
		}
	}

	/**
	 * Resolves CANCELLED inside ExecutionStatus. The CANCELLED interaction-state getter resolves
	 * the same text inside InteractionState.
	 */
	public static TLClassifier getCANCELLEDExecutionStatusClassifier() {
		{
			return TlAiExecutionFactory.getExecutionStatusEnum().getClassifier(TlAiExecutionFactory.CANCELLED_EXECUTION_STATUS_CLASSIFIER);
		}
	}

	/**
	 * Resolves COMPLETE inside ExecutionStatus. getCOMPLETEResearchStatusClassifier asks
	 * ResearchStatus for the same name.
	 */
	public static TLClassifier getCOMPLETEExecutionStatusClassifier() {
		{
			return TlAiExecutionFactory.getExecutionStatusEnum().getClassifier(TlAiExecutionFactory.COMPLETE_EXECUTION_STATUS_CLASSIFIER);
		}
	}

	public static TLClassifier getERRORExecutionStatusClassifier() {
		{
			return TlAiExecutionFactory.getExecutionStatusEnum().getClassifier(TlAiExecutionFactory.ERROR_EXECUTION_STATUS_CLASSIFIER);
		}
	}

	public static TLClassifier getREJECTEDExecutionStatusClassifier() {
		{
			return TlAiExecutionFactory.getExecutionStatusEnum().getClassifier(TlAiExecutionFactory.REJECTED_EXECUTION_STATUS_CLASSIFIER);
		}
	}

	public static TLClassifier getRUNNINGExecutionStatusClassifier() {
		{
			return TlAiExecutionFactory.getExecutionStatusEnum().getClassifier(TlAiExecutionFactory.RUNNING_EXECUTION_STATUS_CLASSIFIER);
		}
	}

	public static TLEnumeration getInteractionTypeEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.INTERACTION_TYPE_ENUM);
		}
	}

	public static TLClassifier getAPPROVALInteractionTypeClassifier() {
		{
			return TlAiExecutionFactory.getInteractionTypeEnum().getClassifier(TlAiExecutionFactory.APPROVAL_INTERACTION_TYPE_CLASSIFIER);
		}
	}

	public static TLClassifier getCHOICEInteractionTypeClassifier() {
		{
			return TlAiExecutionFactory.getInteractionTypeEnum().getClassifier(TlAiExecutionFactory.CHOICE_INTERACTION_TYPE_CLASSIFIER);
		}
	}

	public static TLClassifier getQUESTIONInteractionTypeClassifier() {
		{
			return TlAiExecutionFactory.getInteractionTypeEnum().getClassifier(TlAiExecutionFactory.QUESTION_INTERACTION_TYPE_CLASSIFIER);
		}
	}

	public static TLEnumeration getInteractionStateEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.INTERACTION_STATE_ENUM);
		}
	}

	/**
	 * Resolves CANCELLED within InteractionState only, independent of the ExecutionStatus
	 * classifier of the same name.
	 */
	public static TLClassifier getCANCELLEDInteractionStateClassifier() {
		{
			return TlAiExecutionFactory.getInteractionStateEnum().getClassifier(TlAiExecutionFactory.CANCELLED_INTERACTION_STATE_CLASSIFIER);
		}
	}

	public static TLClassifier getPENDINGInteractionStateClassifier() {
		{
			return TlAiExecutionFactory.getInteractionStateEnum().getClassifier(TlAiExecutionFactory.PENDING_INTERACTION_STATE_CLASSIFIER);
		}
	}

	public static TLClassifier getRESOLVEDInteractionStateClassifier() {
		{
			return TlAiExecutionFactory.getInteractionStateEnum().getClassifier(TlAiExecutionFactory.RESOLVED_INTERACTION_STATE_CLASSIFIER);
		}
	}

	/**
	 * Looks up TIMED_OUT_INTERACTION_STATE_CLASSIFIER, so the model classifier must keep its
	 * underscore even though the method name has none.
	 */
	public static TLClassifier getTIMEDOUTInteractionStateClassifier() {
		{
			return TlAiExecutionFactory.getInteractionStateEnum().getClassifier(TlAiExecutionFactory.TIMED_OUT_INTERACTION_STATE_CLASSIFIER);
		}
	}

	public static TLEnumeration getMemoryKindEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.MEMORY_KIND_ENUM);
		}
	}

	public static TLClassifier getFACTMemoryKindClassifier() {
		{
			return TlAiExecutionFactory.getMemoryKindEnum().getClassifier(TlAiExecutionFactory.FACT_MEMORY_KIND_CLASSIFIER);
		}
	}

	public static TLClassifier getFEEDBACKMemoryKindClassifier() {
		{
			return TlAiExecutionFactory.getMemoryKindEnum().getClassifier(TlAiExecutionFactory.FEEDBACK_MEMORY_KIND_CLASSIFIER);
		}
	}

	public static TLClassifier getPREFERENCEMemoryKindClassifier() {
		{
			return TlAiExecutionFactory.getMemoryKindEnum().getClassifier(TlAiExecutionFactory.PREFERENCE_MEMORY_KIND_CLASSIFIER);
		}
	}

	public static TLEnumeration getResearchEffortEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.RESEARCH_EFFORT_ENUM);
		}
	}

	public static TLClassifier getDEEPResearchEffortClassifier() {
		{
			return TlAiExecutionFactory.getResearchEffortEnum().getClassifier(TlAiExecutionFactory.DEEP_RESEARCH_EFFORT_CLASSIFIER);
		}
	}

	public static TLClassifier getQUICKResearchEffortClassifier() {
		{
			return TlAiExecutionFactory.getResearchEffortEnum().getClassifier(TlAiExecutionFactory.QUICK_RESEARCH_EFFORT_CLASSIFIER);
		}
	}

	public static TLClassifier getSTANDARDResearchEffortClassifier() {
		{
			return TlAiExecutionFactory.getResearchEffortEnum().getClassifier(TlAiExecutionFactory.STANDARD_RESEARCH_EFFORT_CLASSIFIER);
		}
	}

	public static TLEnumeration getResearchStatusEnum() {
		{
			return (TLEnumeration) ModelService.getApplicationModel().getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(TlAiExecutionFactory.RESEARCH_STATUS_ENUM);
		}
	}

	/**
	 * COMPLETE resolved within ResearchStatus. PARTIAL below is the only other classifier name
	 * declared for this enumeration.
	 */
	public static TLClassifier getCOMPLETEResearchStatusClassifier() {
		{
			return TlAiExecutionFactory.getResearchStatusEnum().getClassifier(TlAiExecutionFactory.COMPLETE_RESEARCH_STATUS_CLASSIFIER);
		}
	}

	public static TLClassifier getPARTIALResearchStatusClassifier() {
		{
			return TlAiExecutionFactory.getResearchStatusEnum().getClassifier(TlAiExecutionFactory.PARTIAL_RESEARCH_STATUS_CLASSIFIER);
		}
	}

	/**
	 * Passes the freshly resolved class and the caller's context to the inherited createObject,
	 * then casts the result to ArchivedPage. The cast throws ClassCastException if the created
	 * object does not implement that interface. The method is final, so subclasses cannot change
	 * this path.
	 */
	public final ArchivedPage createArchivedPage(TLObject context) {
		{
			return (ArchivedPage) this.createObject(TlAiExecutionFactory.getArchivedPageType(), context);
		}
	}

	/**
	 * Delegates with a null context, so it behaves as createObject does for a null context.
	 */
	public final ArchivedPage createArchivedPage() {
		{
			return this.createArchivedPage(null);
		}
	}

	/**
	 * Same path as createArchivedPage, with the class found under the literal "ResearchRun".
	 */
	public final ResearchRun createResearchRun(TLObject context) {
		{
			return (ResearchRun) this.createObject(TlAiExecutionFactory.getResearchRunType(), context);
		}
	}

	public final ResearchRun createResearchRun() {
		{
			return this.createResearchRun(null);
		}
	}

	/**
	 * Creates an object of the class resolved by getResearchSourceType and casts it to
	 * ResearchSource.
	 */
	public final ResearchSource createResearchSource(TLObject context) {
		{
			return (ResearchSource) this.createObject(TlAiExecutionFactory.getResearchSourceType(), context);
		}
	}

	public final ResearchSource createResearchSource() {
		{
			return this.createResearchSource(null);
		}
	}

	/**
	 * Creates an object of the class resolved by getResearchFindingType and casts it to
	 * ResearchFinding.
	 */
	public final ResearchFinding createResearchFinding(TLObject context) {
		{
			return (ResearchFinding) this.createObject(TlAiExecutionFactory.getResearchFindingType(), context);
		}
	}

	public final ResearchFinding createResearchFinding() {
		{
			return this.createResearchFinding(null);
		}
	}

	/**
	 * Creates an object of the class resolved through KO_NAME_AGENT_SESSION, so that constant
	 * decides which class is instantiated.
	 */
	public final AgentSession createAgentSession(TLObject context) {
		{
			return (AgentSession) this.createObject(TlAiExecutionFactory.getAgentSessionType(), context);
		}
	}

	public final AgentSession createAgentSession() {
		{
			return this.createAgentSession(null);
		}
	}

	/**
	 * Creates an object of the class resolved through KO_NAME_AGENT_EXECUTION and casts it to
	 * AgentExecution.
	 */
	public final AgentExecution createAgentExecution(TLObject context) {
		{
			return (AgentExecution) this.createObject(TlAiExecutionFactory.getAgentExecutionType(), context);
		}
	}

	public final AgentExecution createAgentExecution() {
		{
			return this.createAgentExecution(null);
		}
	}

	/**
	 * Creates an object of the class found under "InteractionRequest" and casts it to
	 * InteractionRequest.
	 */
	public final InteractionRequest createInteractionRequest(TLObject context) {
		{
			return (InteractionRequest) this.createObject(TlAiExecutionFactory.getInteractionRequestType(), context);
		}
	}

	public final InteractionRequest createInteractionRequest() {
		{
			return this.createInteractionRequest(null);
		}
	}

	/**
	 * Creates an object of the class resolved through KO_NAME_AGENT_TASK.
	 */
	public final AgentTask createAgentTask(TLObject context) {
		{
			return (AgentTask) this.createObject(TlAiExecutionFactory.getAgentTaskType(), context);
		}
	}

	public final AgentTask createAgentTask() {
		{
			return this.createAgentTask(null);
		}
	}

	/**
	 * Creates an object of the class resolved through KO_NAME_USER_MEMORY and casts it to
	 * UserMemory.
	 */
	public final UserMemory createUserMemory(TLObject context) {
		{
			return (UserMemory) this.createObject(TlAiExecutionFactory.getUserMemoryType(), context);
		}
	}

	/**
	 * The last of the no-context overloads; each of them passes null to its context-taking
	 * counterpart.
	 */
	public final UserMemory createUserMemory() {
		{
			return this.createUserMemory(null);
		}
	}

	/**
	 * Fetches the factory registered for TL_AI_EXECUTION_STRUCTURE and casts it to this class, so
	 * a factory of another class registered under that module name makes this call throw
	 * ClassCastException.
	 */
	public static TlAiExecutionFactory getInstance() {
		{
			return (TlAiExecutionFactory) DynamicModelService.getFactoryFor(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE);
		}
	}

}
