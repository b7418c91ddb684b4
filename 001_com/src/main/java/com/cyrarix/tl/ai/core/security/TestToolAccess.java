/*
 * Checks how a run's security context decides on tools, agents and models, using the
 * AiToolAccessService policy together with the core baseline and the test-layer roles. Contexts
 * are built by context(), which always uses the CHAT entry point and only varies the person and
 * whether the run is unattended. Tool checks use minimal tools that differ only in name and group.
 * Agent and model denials are checked end to end by starting a real run through AgentRunner and
 * reading the stored execution.
 */
package com.cyrarix.tl.ai.core.security;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.ConfigurationError;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.PermissionDecision;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Test of the tool access rules of a run's security context, from the policy of the
 * {@link AiToolAccessService}: the baseline of core's layer, the role grants and denies of the test
 * layer, the administrator and the background ceiling; the names the policy editor offers.
 */
public class TestToolAccess extends BasicTestCase {

	/**
	 * WRITE and CHANGE share the group data.write but have different names. This keeps a group
	 * grant apart from a deny on one tool's name.
	 */
	private static final Tool READ = tool("readData", "data.read");

	private static final Tool WRITE = tool("writeData", "data.write");

	private static final Tool CHANGE = tool("changeData", "data.write");

	private static final Tool ASK = tool("askUser", "interaction");

	/**
	 * Its tool name matches CHANGE, so checkApproval can judge the call against that tool.
	 */
	private static final ToolCall CALL = new ToolCall("call-1", "changeData", "{}");

	/**
	 * Starts the policy, the agent definitions, the providers, the runtime and the execution
	 * store, all of which the refused runs below need.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestToolAccess.class), SecurityConfigurationService.Module.INSTANCE,
			AiToolAccessService.Module.INSTANCE, TopLogicAgentDefinitions.Module.INSTANCE,
			LLMProviderService.Module.INSTANCE, AgentRuntimeService.Module.INSTANCE, AgentExecutionStore.Module.INSTANCE));
	}

	/** A grant of a role allows, its deny wins over the grant, and the baseline serves every role. */
	public void testRoles() {
		// sec-editor is granted data.write, so WRITE is allowed. CHANGE is in the same group but
		// is denied by its name, 'script.changeData', and the deny wins.
		SecurityContext editor = context(person("sec-editor"), false);
		assertTrue(editor.hasToolPermission(WRITE));
		assertEquals(new PermissionDecision.Denied("Permission denied: 'script.changeData' is explicitly denied to"
			+ " your role 'sec-editor'. Do not retry."), editor.checkApproval(CHANGE, CALL));
		// A null reason means the group itself is not denied.
		assertNull(editor.capabilityDenialReason("data.write", "change data"));

		SecurityContext reader = context(person("sec-reader"), false);
		assertTrue(reader.hasToolPermission(READ));
		assertFalse(reader.hasToolPermission(WRITE));
		// sec-reader has no grant for data.write. The interaction group is still allowed, through
		// the baseline that serves every role.
		assertTrue(reader.hasToolPermission(ASK));
		assertEquals("Permission denied: 'data.write' is granted by none of your roles. Do not retry.",
			reader.capabilityDenialReason("data.write", "change data"));
		assertEquals(RunEntryPoint.CHAT, reader.principal().entryPoint());
	}

	/** The administrator may use everything. */
	public void testAdministrator() {
		assertTrue(context(PersonManager.getManager().getRoot(), false).hasToolPermission(CHANGE));
	}

	/** Unattended, only what the background allow-list names stays allowed. */
	public void testBackground() {
		// Unattended, sec-editor loses WRITE even though the role grants it, because data.write is
		// not on the background allow-list. The data.read group of READ is still allowed.
		SecurityContext editor = context(person("sec-editor"), true);
		assertFalse(editor.hasToolPermission(WRITE));
		assertTrue(editor.hasToolPermission(READ));
		assertEquals("Permission denied: the group 'data.write' is not allowed in a run that nobody watches."
			+ " Do not retry.", editor.capabilityDenialReason("data.write", "change data"));
	}

	/**
	 * A person whom the policy denies the agent or its model is refused before any model is asked, with
	 * the policy's message.
	 */
	public void testDeniedAgentOrModelRefusesTheRun() {
		// sec-editor fails on the agent itself, which none of its roles permit. sec-reader may use
		// the agent but fails on its model, which is denied by name.
		assertRefused(person("sec-editor"), "TL_ResearchWorker",
			"Permission denied: agent 'TL_ResearchWorker' is permitted by none of your roles.");
		assertRefused(person("sec-reader"), "TL_SingleAgent",
			"Permission denied: model 'plain-messages' is explicitly denied to your role 'sec-reader'.");
	}

	/**
	 * Starts a real SCRIPT-kind run with one user message and auto-approval, and ignores its
	 * events. The refusal must show three times: as the stop reason, as the stored execution
	 * status, and as the error message, word for word.
	 */
	private static void assertRefused(Person person, String agent, String message) {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			person, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello."))));

		AgentRunner.RecordedRun run = AgentRunner.run(agent, conversation, null,
			new ToolContext(context(person, false), ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertEquals(StopReason.REJECTED, run.result().stopReason());
		assertEquals(AgentExecutionStore.ExecutionStatus.REJECTED.name(), run.execution().getStatus().getName());
		assertEquals(message, run.execution().getErrorMessage());
	}

	/**
	 * The policy editor offers the defined roles, agents and tools together with every name the
	 * policy mentions, and the start refuses a policy naming an agent that does not exist.
	 */
	public void testPolicyNames() {
		assertTrue(new AllSecurityRoles().apply().containsAll(List.of("sec-editor", "sec-reader")));
		assertTrue(new AllToolNames().apply().contains("script.changeData"));
		// Ghost is offered even though no such agent is defined, because the policy mentions it.
		// The next call relies on this.
		assertTrue(new AllAgentNames().apply().containsAll(List.of("TL_SingleAgent", "Ghost")));
		try {
			// At this point the policy names an undefined agent, so the call must throw a
			// ConfigurationError whose message ends with the agent's name.
			AiToolAccessService.getInstance().refuseUnknownAgents();
			fail("The policy names an agent that does not exist.");
		} catch (ConfigurationError ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(": Ghost."));
		}
	}

	private static SecurityContext context(Person person, boolean background) {
		return RunSecurity.contextFor(new RunPrincipal(person, RunEntryPoint.CHAT, background));
	}

	/**
	 * Reuses a person who already exists under this name, so the tests can share sec-editor and
	 * sec-reader.
	 */
	private static Person person(String name) {
		Person person = PersonManager.getManager().getPersonByName(name);
		return person != null ? person : TestPerson.createPerson(name);
	}

	/**
	 * All these tools have mode READ, no schema and no result, so the decisions above depend only
	 * on name and group.
	 */
	private static Tool tool(String name, String group) {
		return new Tool() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public String group() {
				return group;
			}

			@Override
			public String description() {
				return name;
			}

			@Override
			public ToolSchema schema() {
				return null;
			}

			@Override
			public ToolMode mode() {
				return ToolMode.READ;
			}

			@Override
			public ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context) {
				return null;
			}
		};
	}

}
