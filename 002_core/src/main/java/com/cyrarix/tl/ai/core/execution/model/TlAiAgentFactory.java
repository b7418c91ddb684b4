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
 * Factory class for type nodes of module {@link #TL_AI_AGENT_STRUCTURE}.
 */
@SuppressWarnings("javadoc")
public class TlAiAgentFactory extends AbstractElementFactory {

	/**
	 * Name of the module containing the custom type {@link AgentSession}.
	 */
	public static final  String TL_AI_AGENT_STRUCTURE = "tl.ai.agent";

	/**
	 * Name of enumeration SessionKind.
	 */
	public static final  String SESSION_KIND_ENUM = "SessionKind";

	/**
	 * {@link TLClassifier} with name {@value #BACKGROUND_SESSION_KIND_CLASSIFIER} of enumeration
	 * class {@link #SESSION_KIND_ENUM}.
	 */
	public static final  String BACKGROUND_SESSION_KIND_CLASSIFIER = "BACKGROUND";

	/**
	 * {@link TLClassifier} with name {@value #CHAT_SESSION_KIND_CLASSIFIER} of enumeration class
	 * {@link #SESSION_KIND_ENUM}.
	 */
	public static final  String CHAT_SESSION_KIND_CLASSIFIER = "CHAT";

	/**
	 * {@link TLClassifier} with name {@value #SCHEDULED_SESSION_KIND_CLASSIFIER} of enumeration class
	 * {@link #SESSION_KIND_ENUM}.
	 */
	public static final  String SCHEDULED_SESSION_KIND_CLASSIFIER = "SCHEDULED";

	/**
	 * {@link TLClassifier} with name {@value #SCRIPT_SESSION_KIND_CLASSIFIER} of enumeration class
	 * {@link #SESSION_KIND_ENUM}.
	 */
	public static final  String SCRIPT_SESSION_KIND_CLASSIFIER = "SCRIPT";

	/**
	 * Name of enumeration ExecutionStatus.
	 */
	public static final  String EXECUTION_STATUS_ENUM = "ExecutionStatus";

	/**
	 * {@link TLClassifier} with name {@value #CANCELLED_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static final  String CANCELLED_EXECUTION_STATUS_CLASSIFIER = "CANCELLED";

	/**
	 * {@link TLClassifier} with name {@value #COMPLETE_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static final  String COMPLETE_EXECUTION_STATUS_CLASSIFIER = "COMPLETE";

	/**
	 * {@link TLClassifier} with name {@value #ERROR_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static final  String ERROR_EXECUTION_STATUS_CLASSIFIER = "ERROR";

	/**
	 * {@link TLClassifier} with name {@value #REJECTED_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static final  String REJECTED_EXECUTION_STATUS_CLASSIFIER = "REJECTED";

	/**
	 * {@link TLClassifier} with name {@value #RUNNING_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static final  String RUNNING_EXECUTION_STATUS_CLASSIFIER = "RUNNING";

	/**
	 * Name of enumeration InteractionType.
	 */
	public static final  String INTERACTION_TYPE_ENUM = "InteractionType";

	/**
	 * {@link TLClassifier} with name {@value #APPROVAL_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static final  String APPROVAL_INTERACTION_TYPE_CLASSIFIER = "APPROVAL";

	/**
	 * {@link TLClassifier} with name {@value #CHOICE_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static final  String CHOICE_INTERACTION_TYPE_CLASSIFIER = "CHOICE";

	/**
	 * {@link TLClassifier} with name {@value #QUESTION_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static final  String QUESTION_INTERACTION_TYPE_CLASSIFIER = "QUESTION";

	/**
	 * Name of enumeration InteractionState.
	 */
	public static final  String INTERACTION_STATE_ENUM = "InteractionState";

	/**
	 * {@link TLClassifier} with name {@value #CANCELLED_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static final  String CANCELLED_INTERACTION_STATE_CLASSIFIER = "CANCELLED";

	/**
	 * {@link TLClassifier} with name {@value #PENDING_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static final  String PENDING_INTERACTION_STATE_CLASSIFIER = "PENDING";

	/**
	 * {@link TLClassifier} with name {@value #RESOLVED_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static final  String RESOLVED_INTERACTION_STATE_CLASSIFIER = "RESOLVED";

	/**
	 * {@link TLClassifier} with name {@value #TIMED_OUT_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static final  String TIMED_OUT_INTERACTION_STATE_CLASSIFIER = "TIMED_OUT";

	/**
	 * Name of type {@link AgentSession}.
	 */
	@Deprecated
	public static final  String AGENT_SESSION_NODE = "AgentSession";

	/**
	 * Name of WrapperMetaAttribute for creating AgentSession.
	 */
	public static final  String KO_NAME_AGENT_SESSION = "AgentSession";

	/**
	 * Name of type {@link AgentExecution}.
	 */
	@Deprecated
	public static final  String AGENT_EXECUTION_NODE = "AgentExecution";

	/**
	 * Name of WrapperMetaAttribute for creating AgentExecution.
	 */
	public static final  String KO_NAME_AGENT_EXECUTION = "AgentExecution";

	/**
	 * Name of type {@link InteractionRequest}.
	 */
	@Deprecated
	public static final  String INTERACTION_REQUEST_NODE = "InteractionRequest";

	/**
	 * Name of WrapperMetaAttribute for creating InteractionRequest.
	 */
	public static final  String KO_NAME_INTERACTION_REQUEST = "AgentInteractionRequest";

	/**
	 * Name of type {@link AgentTask}.
	 */
	@Deprecated
	public static final  String AGENT_TASK_NODE = "AgentTask";

	/**
	 * Name of WrapperMetaAttribute for creating AgentTask.
	 */
	public static final  String KO_NAME_AGENT_TASK = "AgentTask";

	/**
	 * Attribute accessor for {@link AgentSession} linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLClass getAgentSessionType() {
		// The module and type names are repeated as literals instead of using
		// TL_AI_AGENT_STRUCTURE and AGENT_SESSION_NODE. Renaming the module or type in the model
		// requires changing both the constants and every literal like this one. The type is
		// resolved anew on every call, so every attribute accessor below repeats the full model
		// lookup.
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("AgentSession");
	}

	/**
	 * Attribute accessor for AgentSession.createdAt linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getCreatedAtAgentSessionAttr() {
		// The cast assumes the part is a primitive property. If the model changes "createdAt" into
		// a reference, this throws a ClassCastException.
		return (TLProperty) getAgentSessionType().getPart("createdAt");
	}

	/**
	 * Attribute accessor for AgentSession.kind linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getKindAgentSessionAttr() {
		// "kind" is a reference, so its values are expected to be classifiers such as those
		// returned by the SessionKind accessors below.
		return (TLReference) getAgentSessionType().getPart("kind");
	}

	/**
	 * Attribute accessor for AgentSession.lastUpdated linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getLastUpdatedAgentSessionAttr() {
		return (TLProperty) getAgentSessionType().getPart("lastUpdated");
	}

	/**
	 * Attribute accessor for AgentSession.memory linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getMemoryAgentSessionAttr() {
		return (TLProperty) getAgentSessionType().getPart("memory");
	}

	/**
	 * Attribute accessor for AgentSession.metadata linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getMetadataAgentSessionAttr() {
		return (TLProperty) getAgentSessionType().getPart("metadata");
	}

	/**
	 * Attribute accessor for AgentSession.owner linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getOwnerAgentSessionAttr() {
		return (TLReference) getAgentSessionType().getPart("owner");
	}

	/**
	 * Attribute accessor for AgentSession.status linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getStatusAgentSessionAttr() {
		// Here "status" is a plain property, unlike AgentExecution.status, which is a reference.
		// Values stored under this part are therefore not classifiers of EXECUTION_STATUS_ENUM.
		return (TLProperty) getAgentSessionType().getPart("status");
	}

	/**
	 * Attribute accessor for AgentSession.title linked via
	 * {@link #AGENT_SESSION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getTitleAgentSessionAttr() {
		return (TLProperty) getAgentSessionType().getPart("title");
	}

	/**
	 * Attribute accessor for {@link AgentExecution} linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLClass getAgentExecutionType() {
		// The same module literal as in getAgentSessionType; all four type accessors and all four
		// enumeration accessors must agree with TL_AI_AGENT_STRUCTURE.
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("AgentExecution");
	}

	/**
	 * Attribute accessor for AgentExecution.agentName linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getAgentNameAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("agentName");
	}

	/**
	 * Attribute accessor for AgentExecution.cacheReadTokens linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getCacheReadTokensAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("cacheReadTokens");
	}

	/**
	 * Attribute accessor for AgentExecution.cacheWriteTokens linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getCacheWriteTokensAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("cacheWriteTokens");
	}

	/**
	 * Attribute accessor for AgentExecution.cancelRequested linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getCancelRequestedAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("cancelRequested");
	}

	/**
	 * Attribute accessor for AgentExecution.endedAt linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getEndedAtAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("endedAt");
	}

	/**
	 * Attribute accessor for AgentExecution.inputTokens linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getInputTokensAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("inputTokens");
	}

	/**
	 * Attribute accessor for AgentExecution.model linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getModelAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("model");
	}

	/**
	 * Attribute accessor for AgentExecution.outputTokens linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getOutputTokensAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("outputTokens");
	}

	/**
	 * Attribute accessor for AgentExecution.parentExecution linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getParentExecutionAgentExecutionAttr() {
		// A self-reference from one AgentExecution to another. Nested executions are linked
		// through this part.
		return (TLReference) getAgentExecutionType().getPart("parentExecution");
	}

	/**
	 * Attribute accessor for AgentExecution.provider linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getProviderAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("provider");
	}

	/**
	 * Attribute accessor for AgentExecution.response linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getResponseAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("response");
	}

	/**
	 * Attribute accessor for AgentExecution.runId linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getRunIdAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("runId");
	}

	/**
	 * Attribute accessor for AgentExecution.session linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getSessionAgentExecutionAttr() {
		// Links an execution to its AgentSession. AgentTask has a part with the same name, which
		// is resolved against a different type.
		return (TLReference) getAgentExecutionType().getPart("session");
	}

	/**
	 * Attribute accessor for AgentExecution.startedAt linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getStartedAtAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("startedAt");
	}

	/**
	 * Attribute accessor for AgentExecution.status linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getStatusAgentExecutionAttr() {
		// On AgentExecution, "status" is a reference, presumably to an ExecutionStatus classifier,
		// so it is cast to TLReference. On AgentSession and AgentTask, a part of the same name is
		// cast to TLProperty. Swapping these casts between types fails at runtime with a
		// ClassCastException.
		return (TLReference) getAgentExecutionType().getPart("status");
	}

	/**
	 * Attribute accessor for AgentExecution.stopReason linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getStopReasonAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("stopReason");
	}

	/**
	 * Attribute accessor for AgentExecution.transcript linked via
	 * {@link #AGENT_EXECUTION_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getTranscriptAgentExecutionAttr() {
		return (TLProperty) getAgentExecutionType().getPart("transcript");
	}

	/**
	 * Attribute accessor for {@link InteractionRequest} linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLClass getInteractionRequestType() {
		// The type is looked up under the model name "InteractionRequest", while
		// KO_NAME_INTERACTION_REQUEST is "AgentInteractionRequest". The two names differ, so
		// neither may be substituted for the other when renaming.
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("InteractionRequest");
	}

	/**
	 * Attribute accessor for InteractionRequest.createdAt linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getCreatedAtInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("createdAt");
	}

	/**
	 * Attribute accessor for InteractionRequest.execution linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getExecutionInteractionRequestAttr() {
		// Links the request back to the AgentExecution part of the model by name "execution".
		return (TLReference) getInteractionRequestType().getPart("execution");
	}

	/**
	 * Attribute accessor for InteractionRequest.header linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getHeaderInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("header");
	}

	/**
	 * Attribute accessor for InteractionRequest.payload linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getPayloadInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("payload");
	}

	/**
	 * Attribute accessor for InteractionRequest.prompt linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getPromptInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("prompt");
	}

	/**
	 * Attribute accessor for InteractionRequest.requestId linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getRequestIdInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("requestId");
	}

	/**
	 * Attribute accessor for InteractionRequest.resolution linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getResolutionInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("resolution");
	}

	/**
	 * Attribute accessor for InteractionRequest.resolvedAt linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getResolvedAtInteractionRequestAttr() {
		return (TLProperty) getInteractionRequestType().getPart("resolvedAt");
	}

	/**
	 * Attribute accessor for InteractionRequest.responder linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getResponderInteractionRequestAttr() {
		return (TLReference) getInteractionRequestType().getPart("responder");
	}

	/**
	 * Attribute accessor for InteractionRequest.state linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getStateInteractionRequestAttr() {
		// "state" holds InteractionState classifiers, while "type" below holds InteractionType
		// classifiers. Both are references, not properties.
		return (TLReference) getInteractionRequestType().getPart("state");
	}

	/**
	 * Attribute accessor for InteractionRequest.type linked via
	 * {@link #INTERACTION_REQUEST_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getTypeInteractionRequestAttr() {
		// The part is named "type", but it is a model attribute, not the Java type of the object.
		return (TLReference) getInteractionRequestType().getPart("type");
	}

	/**
	 * Attribute accessor for {@link AgentTask} linked via
	 * {@link #AGENT_TASK_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLClass getAgentTaskType() {
		// The same lookup pattern as the other type accessors: resolved on every call with a
		// literal module name.
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("AgentTask");
	}

	/**
	 * Attribute accessor for AgentTask.content linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getContentAgentTaskAttr() {
		return (TLProperty) getAgentTaskType().getPart("content");
	}

	/**
	 * Attribute accessor for AgentTask.lastTouchedByExecution linked via
	 * {@link #AGENT_TASK_NODE}s metamodel type ATTR_KO_NAME annotation.
	 */
	public static TLReference getLastTouchedByExecutionAgentTaskAttr() {
		// A reference from a task to an AgentExecution. This is the only part shown that ties
		// AgentTask to an execution rather than a session.
		return (TLReference) getAgentTaskType().getPart("lastTouchedByExecution");
	}

	/**
	 * Attribute accessor for AgentTask.ordinal linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getOrdinalAgentTaskAttr() {
		// "ordinal" is a plain property, so the model itself does not enforce any ordering or
		// uniqueness of tasks within a session.
		return (TLProperty) getAgentTaskType().getPart("ordinal");
	}

	/**
	 * Attribute accessor for AgentTask.session linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLReference getSessionAgentTaskAttr() {
		// Links the task to its AgentSession, mirroring AgentExecution.session.
		return (TLReference) getAgentTaskType().getPart("session");
	}

	/**
	 * Attribute accessor for AgentTask.status linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getStatusAgentTaskAttr() {
		// As on AgentSession, "status" is a property here, not an enumeration reference.
		return (TLProperty) getAgentTaskType().getPart("status");
	}

	/**
	 * Attribute accessor for AgentTask.subject linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getSubjectAgentTaskAttr() {
		return (TLProperty) getAgentTaskType().getPart("subject");
	}

	/**
	 * Attribute accessor for AgentTask.taskId linked via {@link #AGENT_TASK_NODE}s metamodel
	 * type ATTR_KO_NAME annotation.
	 */
	public static TLProperty getTaskIdAgentTaskAttr() {
		return (TLProperty) getAgentTaskType().getPart("taskId");
	}

	/**
	 * Attribute accessor for {@link TLClassifier}s of enumeration class {@link #SESSION_KIND_ENUM}.
	 */
	public static TLEnumeration getSessionKindEnum() {
		// The result is cast to TLEnumeration. If the model ever defines SessionKind as a class,
		// this fails with a ClassCastException.
		return (TLEnumeration) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("SessionKind");
	}

	/**
	 * Accessor for the classifier named {@link #BACKGROUND_SESSION_KIND_CLASSIFIER} of
	 * enumeration class {@link #SESSION_KIND_ENUM}.
	 */
	public static TLClassifier getBACKGROUNDSessionKindClassifier() {
		// The classifier name literal must stay equal to BACKGROUND_SESSION_KIND_CLASSIFIER; the
		// constant is not used here.
		return getSessionKindEnum().getClassifier("BACKGROUND");
		}

	/**
	 * Accessor for the classifier named {@link #CHAT_SESSION_KIND_CLASSIFIER} of enumeration
	 * class {@link #SESSION_KIND_ENUM}.
	 */
	public static TLClassifier getCHATSessionKindClassifier() {
		return getSessionKindEnum().getClassifier("CHAT");
		}

	/**
	 * Accessor for the classifier named {@link #SCHEDULED_SESSION_KIND_CLASSIFIER} of
	 * enumeration class {@link #SESSION_KIND_ENUM}.
	 */
	public static TLClassifier getSCHEDULEDSessionKindClassifier() {
		return getSessionKindEnum().getClassifier("SCHEDULED");
		}

	/**
	 * Accessor for the classifier named {@link #SCRIPT_SESSION_KIND_CLASSIFIER} of enumeration
	 * class {@link #SESSION_KIND_ENUM}.
	 */
	public static TLClassifier getSCRIPTSessionKindClassifier() {
		return getSessionKindEnum().getClassifier("SCRIPT");
		}

	/**
	 * Attribute accessor for {@link TLClassifier}s of enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLEnumeration getExecutionStatusEnum() {
		// The same cast rule as getSessionKindEnum: ExecutionStatus must be an enumeration in the
		// model.
		return (TLEnumeration) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("ExecutionStatus");
	}

	/**
	 * Accessor for the classifier named {@link #CANCELLED_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLClassifier getCANCELLEDExecutionStatusClassifier() {
		// CANCELLED is also a classifier name in InteractionState. The two are distinct
		// classifiers of different enumerations and must not be compared as equal.
		return getExecutionStatusEnum().getClassifier("CANCELLED");
		}

	/**
	 * Accessor for the classifier named {@link #COMPLETE_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLClassifier getCOMPLETEExecutionStatusClassifier() {
		return getExecutionStatusEnum().getClassifier("COMPLETE");
		}

	/**
	 * Accessor for the classifier named {@link #ERROR_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLClassifier getERRORExecutionStatusClassifier() {
		return getExecutionStatusEnum().getClassifier("ERROR");
		}

	/**
	 * Accessor for the classifier named {@link #REJECTED_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLClassifier getREJECTEDExecutionStatusClassifier() {
		return getExecutionStatusEnum().getClassifier("REJECTED");
		}

	/**
	 * Accessor for the classifier named {@link #RUNNING_EXECUTION_STATUS_CLASSIFIER} of
	 * enumeration class {@link #EXECUTION_STATUS_ENUM}.
	 */
	public static TLClassifier getRUNNINGExecutionStatusClassifier() {
		return getExecutionStatusEnum().getClassifier("RUNNING");
		}

	/**
	 * Attribute accessor for {@link TLClassifier}s of enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static TLEnumeration getInteractionTypeEnum() {
		// InteractionType must be an enumeration for this cast to succeed.
		return (TLEnumeration) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("InteractionType");
	}

	/**
	 * Accessor for the classifier named {@link #APPROVAL_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static TLClassifier getAPPROVALInteractionTypeClassifier() {
		return getInteractionTypeEnum().getClassifier("APPROVAL");
		}

	/**
	 * Accessor for the classifier named {@link #CHOICE_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static TLClassifier getCHOICEInteractionTypeClassifier() {
		return getInteractionTypeEnum().getClassifier("CHOICE");
		}

	/**
	 * Accessor for the classifier named {@link #QUESTION_INTERACTION_TYPE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_TYPE_ENUM}.
	 */
	public static TLClassifier getQUESTIONInteractionTypeClassifier() {
		return getInteractionTypeEnum().getClassifier("QUESTION");
		}

	/**
	 * Attribute accessor for {@link TLClassifier}s of enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static TLEnumeration getInteractionStateEnum() {
		// InteractionState must be an enumeration for this cast to succeed.
		return (TLEnumeration) ModelService.getApplicationModel().getModule("tl.ai.agent").getType("InteractionState");
	}

	/**
	 * Accessor for the classifier named {@link #CANCELLED_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static TLClassifier getCANCELLEDInteractionStateClassifier() {
		// The same name as CANCELLED_EXECUTION_STATUS_CLASSIFIER, but it is resolved in
		// InteractionState, so the result is a different classifier.
		return getInteractionStateEnum().getClassifier("CANCELLED");
		}

	/**
	 * Accessor for the classifier named {@link #PENDING_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static TLClassifier getPENDINGInteractionStateClassifier() {
		return getInteractionStateEnum().getClassifier("PENDING");
		}

	/**
	 * Accessor for the classifier named {@link #RESOLVED_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static TLClassifier getRESOLVEDInteractionStateClassifier() {
		return getInteractionStateEnum().getClassifier("RESOLVED");
		}

	/**
	 * Accessor for the classifier named {@link #TIMED_OUT_INTERACTION_STATE_CLASSIFIER} of
	 * enumeration class {@link #INTERACTION_STATE_ENUM}.
	 */
	public static TLClassifier getTIMEDOUTInteractionStateClassifier() {
		// The model name contains an underscore ("TIMED_OUT"), while the method name drops it. The
		// literal must match TIMED_OUT_INTERACTION_STATE_CLASSIFIER.
		return getInteractionStateEnum().getClassifier("TIMED_OUT");
		}

	/**
	 * Creates a new object of type {@link #AGENT_SESSION_NODE} with the given
	 * context.
	 * 
	 * @param context
	 *        The context object may be null, when no-argument constructor is
	 *        called.
	 * @return Never null.
	 */
	public final AgentSession createAgentSession(TLObject context) {
		// The cast to AgentSession holds only if createObject yields an instance of the Java class
		// bound to the AgentSession model type. A type whose binding differs fails here with a
		// ClassCastException.
		return (AgentSession) createObject(getAgentSessionType(), context);
	}

	/**
	 * Creates a new object of type {@link #AGENT_SESSION_NODE} with a
	 * <code>null</code> context.
	 * 
	 * @return Never null.
	 */
	public final AgentSession createAgentSession() {
		// Delegates with a null context, which the documented contract of the one-argument variant
		// permits.
		return createAgentSession(null);
	}
	/**
	 * Creates a new object of type {@link #AGENT_EXECUTION_NODE} with the given
	 * context.
	 * 
	 * @param context
	 *        The context object may be null, when no-argument constructor is
	 *        called.
	 * @return Never null.
	 */
	public final AgentExecution createAgentExecution(TLObject context) {
		// The same cast rule as createAgentSession, applied to AgentExecution.
		return (AgentExecution) createObject(getAgentExecutionType(), context);
	}

	/**
	 * Creates a new object of type {@link #AGENT_EXECUTION_NODE} with a
	 * <code>null</code> context.
	 * 
	 * @return Never null.
	 */
	public final AgentExecution createAgentExecution() {
		return createAgentExecution(null);
	}
	/**
	 * Creates a new object of type {@link #INTERACTION_REQUEST_NODE} with the
	 * given context.
	 * 
	 * @param context
	 *        The context object may be null, when no-argument constructor is
	 *        called.
	 * @return Never null.
	 */
	public final InteractionRequest createInteractionRequest(TLObject context) {
		// The type is resolved by the model name "InteractionRequest", not by
		// KO_NAME_INTERACTION_REQUEST.
		return (InteractionRequest) createObject(getInteractionRequestType(), context);
	}

	/**
	 * Creates a new object of type {@link #INTERACTION_REQUEST_NODE} with a
	 * <code>null</code> context.
	 * 
	 * @return Never null.
	 */
	public final InteractionRequest createInteractionRequest() {
		return createInteractionRequest(null);
	}
	/**
	 * Creates a new object of type {@link #AGENT_TASK_NODE} with the given
	 * context.
	 * 
	 * @param context
	 *        The context object may be null, when no-argument constructor is
	 *        called.
	 * @return Never null.
	 */
	public final AgentTask createAgentTask(TLObject context) {
		// The same cast rule as createAgentSession, applied to AgentTask.
		return (AgentTask) createObject(getAgentTaskType(), context);
	}

	/**
	 * Creates a new object of type {@link #AGENT_TASK_NODE} with a
	 * <code>null</code> context.
	 * 
	 * @return Never null.
	 */
	public final AgentTask createAgentTask() {
		// Null context, as with the other no-argument creators.
		return createAgentTask(null);
	}
	/**
	 * Static accessor for the singleton instance of this Factory.
	 */
	public static TlAiAgentFactory getInstance() {
		// The cast holds only if the factory registered for the module "tl.ai.agent" is an
		// instance of this class; any other registered factory causes a ClassCastException here
		// rather than at the caller's use site.
		return (TlAiAgentFactory) DynamicModelService.getFactoryFor(TL_AI_AGENT_STRUCTURE);
	}
}
