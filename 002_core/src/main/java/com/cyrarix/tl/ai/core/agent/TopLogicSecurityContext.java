package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.EffectiveToolAccess;
import com.cyrarix.tl.ai.core.security.ModelAccessRightsSecurity;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.ToolAccessExplanation;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.tool.api.Tool;

/**
 * The rights of a run on behalf of an account: the tools the tool access policy grants its roles,
 * the data its model access rights reach, and approval of every writing call when a user is there
 * to ask.
 */
public final class TopLogicSecurityContext implements SecurityContext {

	private final Person _account;

	private final boolean _background;

	private final EffectiveToolAccess _access;

	private final ModelSecurity _modelSecurity;

	private TopLogicSecurityContext(Person account, boolean background, EffectiveToolAccess access) {
		_account = account;
		_background = background;
		_access = access;
		_modelSecurity = new ModelAccessRightsSecurity(account);
	}

	/**
	 * The rights of a run on behalf of the given account.
	 *
	 * @param background
	 *        Whether the run works unattended, with nobody to ask for approval.
	 */
	public static SecurityContext forRun(Person account, boolean background) {
		EffectiveToolAccess access = new EffectiveToolAccess(AiToolAccessService.roleToolAccess(),
			AiToolAccessService.roleNames(account), AiToolAccessService.isAdmin(account), background, null);
		return new TopLogicSecurityContext(account, background, access);
	}

	@Override
	public boolean hasToolPermission(Tool tool) {
		return _access.explain(tool).allowed();
	}

	@Override
	public ExecutionMode executionMode() {
		return ExecutionMode.DEVELOPMENT;
	}

	@Override
	public ModelSecurity modelSecurity() {
		return _modelSecurity;
	}

	@Override
	public RunPrincipal principal() {
		return new RunPrincipal(_account, null, _background);
	}

	@Override
	public PermissionDecision checkApproval(Tool tool, ToolCall call) {
		if (!hasToolPermission(tool)) {
			return new PermissionDecision.Denied(_access.explain(tool).message());
		}
		if (!_background && ToolCatalog.callMode(tool, call).writesApplicationState()) {
			return new PermissionDecision.NeedsApproval("The call changes the application.");
		}
		return new PermissionDecision.Allowed();
	}

	@Override
	public String capabilityDenialReason(String capability, String operation) {
		ToolAccessExplanation explanation = _access.explainCapability(capability);
		return explanation.allowed() ? null : explanation.message();
	}

}
