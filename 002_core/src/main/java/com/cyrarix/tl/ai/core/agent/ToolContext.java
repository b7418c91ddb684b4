package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.citation.CitationMarkers;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.execution.ExecutionHandle;
import com.cyrarix.tl.ai.core.limits.TokenAllowance;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ProgressReporter;
import com.cyrarix.tl.ai.tool.api.RunInfo;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;

import java.util.Set;

/**
 * The context of a tool call in an agent run: what the run may do, how it asks for approval, the
 * turn's transaction, its cancellation and what the run shares with every call.
 *
 * <p>
 * A context is a value: the copy-with methods make new contexts that share the run's token
 * allowance, cancellation, execution handle, reading list and citation markers.
 * </p>
 */
public class ToolContext implements ToolExecutionContext {

	private final SecurityContext _security;

	private final ApprovalCallback _approval;

	private final TransactionScope _transaction;

	private final CancellationToken _cancellation;

	private final ProgressReporter _progressReporter;

	private final String _toolCallId;

	private final String _model;

	private final TokenAllowance _tokenAllowance;

	private final ExecutionHandle _executionHandle;

	private final RunInfo _runInfo;

	private final Set<String> _sessionApprovedTools;

	private final ReadingList _readingList;

	private final CitationMarkers _citationMarkers;

	/**
	 * A context without a transaction.
	 */
	public ToolContext(SecurityContext security, ApprovalCallback approval) {
		this(security, approval, TransactionScope.NOOP);
	}

	/**
	 * A context with the given transaction, cancelled through a token of its own.
	 */
	public ToolContext(SecurityContext security, ApprovalCallback approval, TransactionScope transaction) {
		this(security, approval, transaction, new CancellationToken());
	}

	/**
	 * A context with the given transaction and cancellation.
	 */
	public ToolContext(SecurityContext security, ApprovalCallback approval, TransactionScope transaction,
			CancellationToken cancellation) {
		this(security, approval, transaction, cancellation, ProgressReporter.NOOP, null, null,
			TokenAllowance.UNLIMITED, new ExecutionHandle(null), RunInfo.UNKNOWN, Set.of(), new ReadingList(),
			new CitationMarkers());
	}

	private ToolContext(SecurityContext security, ApprovalCallback approval, TransactionScope transaction,
			CancellationToken cancellation, ProgressReporter progressReporter, String toolCallId, String model,
			TokenAllowance tokenAllowance, ExecutionHandle executionHandle, RunInfo runInfo,
			Set<String> sessionApprovedTools, ReadingList readingList, CitationMarkers citationMarkers) {
		_security = security;
		_approval = approval;
		_transaction = transaction;
		_cancellation = cancellation;
		_progressReporter = progressReporter;
		_toolCallId = toolCallId;
		_model = model;
		_tokenAllowance = tokenAllowance;
		_executionHandle = executionHandle;
		_runInfo = runInfo;
		_sessionApprovedTools = sessionApprovedTools;
		_readingList = readingList;
		_citationMarkers = citationMarkers;
	}

	/**
	 * A context that may do everything, without transaction, for runs outside a user's session.
	 */
	public static ToolContext unrestricted() {
		return new ToolContext(SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE);
	}

	/**
	 * What the run may read and change of the application's data.
	 */
	public ModelSecurity modelSecurity() {
		return _security.modelSecurity();
	}

	/**
	 * The sources the run has read.
	 */
	public ReadingList readingList() {
		return _readingList;
	}

	/**
	 * The numbering of the run's citations.
	 */
	public CitationMarkers citationMarkers() {
		return _citationMarkers;
	}

	/**
	 * What the run may do.
	 */
	public SecurityContext security() {
		return _security;
	}

	/**
	 * How the run asks the user for approval.
	 */
	public ApprovalCallback approval() {
		return _approval;
	}

	/**
	 * The transaction of the current turn.
	 */
	public TransactionScope transaction() {
		return _transaction;
	}

	@Override
	public CancellationToken cancellationToken() {
		return _cancellation;
	}

	/**
	 * The object of the identifier, under the read rights of the run's {@link #modelSecurity()}.
	 */
	@Override
	public TLObject resolveObject(String id) {
		return TidResolver.resolve(id, modelSecurity());
	}

	@Override
	public ProgressReporter progressReporter() {
		return _progressReporter;
	}

	/**
	 * The tool call this context was made for, {@code null} outside a call.
	 */
	public String toolCallId() {
		return _toolCallId;
	}

	/**
	 * The model the run works on, {@code null} if not known.
	 */
	public String model() {
		return _model;
	}

	/**
	 * The tokens the run tree may still spend.
	 */
	public TokenAllowance tokenAllowance() {
		return _tokenAllowance;
	}

	/**
	 * Where the run records itself.
	 */
	public ExecutionHandle executionHandle() {
		return _executionHandle;
	}

	/**
	 * What identifies the run.
	 */
	public RunInfo runInfo() {
		return _runInfo;
	}

	/**
	 * The tools the user approved for the whole session.
	 */
	public Set<String> sessionApprovedTools() {
		return _sessionApprovedTools;
	}

	/**
	 * This context for a run on the given model.
	 */
	public ToolContext withModel(String model) {
		return new ToolContext(_security, _approval, _transaction, _cancellation, _progressReporter, _toolCallId,
			model, _tokenAllowance, _executionHandle, _runInfo, _sessionApprovedTools, _readingList, _citationMarkers);
	}

	/**
	 * This context for the given tool call.
	 */
	public ToolContext withToolCallId(String toolCallId) {
		return new ToolContext(_security, _approval, _transaction, _cancellation, _progressReporter, toolCallId,
			_model, _tokenAllowance, _executionHandle, _runInfo, _sessionApprovedTools, _readingList, _citationMarkers);
	}

	/**
	 * This context, reporting progress to the given reporter.
	 */
	public ToolContext withProgressReporter(ProgressReporter progressReporter) {
		return new ToolContext(_security, _approval, _transaction, _cancellation, progressReporter, _toolCallId,
			_model, _tokenAllowance, _executionHandle, _runInfo, _sessionApprovedTools, _readingList, _citationMarkers);
	}

	/**
	 * This context, spending from the given allowance.
	 */
	public ToolContext withTokenAllowance(TokenAllowance tokenAllowance) {
		return new ToolContext(_security, _approval, _transaction, _cancellation, _progressReporter, _toolCallId,
			_model, tokenAllowance, _executionHandle, _runInfo, _sessionApprovedTools, _readingList, _citationMarkers);
	}

	/**
	 * This context for the run with the given information, recorded through the given handle, with
	 * the tools the user approved for the session.
	 */
	public ToolContext forRun(RunInfo runInfo, ExecutionHandle handle, Set<String> sessionApprovedTools) {
		return new ToolContext(_security, _approval, _transaction, _cancellation, _progressReporter, _toolCallId,
			_model, _tokenAllowance, handle, runInfo, Set.copyOf(sessionApprovedTools), _readingList, _citationMarkers);
	}

	/**
	 * The context of a run this run delegates to and waits for: it works in the given transaction,
	 * is cancelled with this run and spends from the same allowance.
	 */
	public ToolContext forDelegation(TransactionScope transaction) {
		return new ToolContext(_security, _approval, transaction, _cancellation, ProgressReporter.NOOP, null,
			null, _tokenAllowance, new ExecutionHandle(_executionHandle.conversationId()), _runInfo, Set.of(),
			new ReadingList(), new CitationMarkers());
	}

	/**
	 * The context of a subagent that runs on its own: it has its own transaction and cancellation,
	 * and spends from the same allowance.
	 */
	public ToolContext forDetachedSubagent(TransactionScope transaction, CancellationToken cancellation) {
		return new ToolContext(_security, _approval, transaction, cancellation, ProgressReporter.NOOP, null, null,
			_tokenAllowance, new ExecutionHandle(_executionHandle.conversationId()), _runInfo, Set.of(),
			new ReadingList(), new CitationMarkers());
	}

}
