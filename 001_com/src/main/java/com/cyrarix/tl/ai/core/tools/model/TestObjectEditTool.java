/*
 * Checks that the object-edit tools create, update and delete objects of the tooltest model,
 * running each call through turn in a transaction scope that is committed on return. The stored
 * state is then read back directly with TidResolver under unchecked security. Object ids are taken
 * from the result text with the TTProject:<digits> pattern, and setUp makes the root account the
 * context's person before every test. One test swaps in a security context built on a new guest
 * person's access rights.
 */
package com.cyrarix.tl.ai.core.tools.model;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.tl.ai.core.agent.ExecutionMode;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.security.ModelAccessRightsSecurity;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Test of the object-edit tools through the tool registry, each call in a turn of its own, on the
 * test model <code>tooltest</code>.
 */
public class TestObjectEditTool extends BasicTestCase {

	/**
	 * Takes the first match, so a result text naming several projects yields the one mentioned
	 * first.
	 */
	private static final Pattern PROJECT_ID = Pattern.compile("TTProject:\\d+");

	public static Test suite() {
		// The person-manager setup wraps the service setup, which starts persistency, model,
		// security configuration and tool registry for the whole suite.
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestObjectEditTool.class), PersistencyLayer.Module.INSTANCE, ModelService.Module.INSTANCE,
			SecurityConfigurationService.Module.INSTANCE,
			ToolRegistryService.Module.INSTANCE));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Every test starts with the root account as the person of the current context.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
	}

	/** A project with a task is created, changed and deleted with its task. */
	public void testCreateUpdateDelete() {
		// Each element of tasks is itself a map under "values", so the task is created in the same
		// call as its project.
		ToolResult created = turn("object-edit.createObject", Map.of("type", "tooltest:Project", "values",
			Map.of("name", "Apollo", "budget", 12.5, "status", "OPEN", "tasks",
				List.of(Map.of("values", Map.of("title", "Launch"))))));
		assertFalse(created.text(), created.failed());
		String id = id(created.text());
		// The pattern-matching instanceof yields the list size, or 0 when tasks is not a List, so
		// a missing list fails the assertion instead of throwing.
		assertEquals(1, TidResolver.resolve(id, ModelSecurity.UNCHECKED).tValueByName("tasks") instanceof List<?> tasks
			? tasks.size() : 0);

		// The key is written Budget but read back as budget, so the tool is expected to match
		// attribute names regardless of case; the integer 20 comes back as 20.0 through
		// Number.doubleValue.
		ToolResult updated = turn("object-edit.updateObject", Map.of("id", id, "values", Map.of("Budget", 20)));
		assertFalse(updated.text(), updated.failed());
		assertEquals(20.0, ((Number) TidResolver.resolve(id, ModelSecurity.UNCHECKED).tValueByName("budget")).doubleValue());

		ToolResult deleted = turn("object-edit.deleteObject", Map.of("id", id));
		assertFalse(deleted.text(), deleted.failed());
		assertTrue(deleted.text(), deleted.text().contains("1"));
		try {
			// Resolving a deleted id is expected to throw IllegalArgumentException, so reaching
			// fail means the object survived.
			TidResolver.resolve(id, ModelSecurity.UNCHECKED);
			fail("Deleted: " + id);
		} catch (IllegalArgumentException expected) {
			// Gone.
		}
	}

	/** A mandatory attribute without value and an unknown id are refused, and nothing changes. */
	public void testRefusals() {
		ToolResult missing = turn("object-edit.createObject", Map.of("type", "tooltest:Project", "values",
			Map.of("budget", 3)));
		assertTrue(missing.text(), missing.failed() && missing.text().contains("name"));
		ToolResult unknown = turn("object-edit.updateObject", Map.of("id", "TTProject:999999", "values",
			Map.of("budget", 1)));
		assertTrue(unknown.text(), unknown.failed() && unknown.text().contains("TTProject:999999"));
	}

	/**
	 * For a user without rights, an existing object reads like an unknown one, and nothing is
	 * created.
	 */
	public void testWithoutRights() {
		// The project is created with full rights first, so it exists when the guest tries to
		// change it.
		String id = id(turn("object-edit.createObject", Map.of("type", "tooltest:Project", "values",
			Map.of("name", "Vostok"))).text());
		// Every tool is permitted, so any refusal can only come from the guest's model security.
		SecurityContext guest = new SecurityContext() {
			@Override
			public boolean hasToolPermission(com.cyrarix.tl.ai.tool.api.Tool tool) {
				return true;
			}

			@Override
			public ExecutionMode executionMode() {
				return ExecutionMode.DEVELOPMENT;
			}

			@Override
			public ModelSecurity modelSecurity() {
				return new ModelAccessRightsSecurity(TestPerson.createPerson("guest"));
			}
		};
		ToolResult hidden = turn("object-edit.updateObject", Map.of("id", id, "values", Map.of("budget", 1)), guest);
		ToolResult unknown = turn("object-edit.updateObject", Map.of("id", "TTProject:999999", "values",
			Map.of("budget", 1)), guest);
		assertTrue(hidden.text(), hidden.failed());
		// Swapping the unknown id for the real one must give identical text, so a refused object
		// cannot be told apart from a missing one.
		assertEquals(unknown.text().replace("TTProject:999999", id), hidden.text());
		ToolResult created = turn("object-edit.createObject", Map.of("type", "tooltest:Project", "values",
			Map.of("name", "Voskhod")), guest);
		assertTrue(created.text(), created.failed() && created.text().contains("Permission denied"));
	}

	/** Runs the call in a turn that is committed afterwards. */
	private static ToolResult turn(String name, Map<String, Object> arguments) {
		return turn(name, arguments, SecurityContext.UNRESTRICTED);
	}

	/** Runs the call in a turn that is committed afterwards, with the given rights. */
	private static ToolResult turn(String name, Map<String, Object> arguments, SecurityContext security) {
		TransactionScope scope = new TransactionScope(new CancellationToken());
		// The scope is begun before the tool runs, committed only when execute returns normally,
		// and closed in every case, so a throwing call is never committed.
		scope.begin();
		try {
			ToolResult result = ToolRegistryService.getInstance().getTool(name).execute(arguments,
				new ToolContext(security, ApprovalCallback.AUTO_APPROVE, scope));
			scope.commit();
			return result;
		} finally {
			scope.close();
		}
	}

	private static String id(String text) {
		Matcher matcher = PROJECT_ID.matcher(text);
		// With no id in the text, the test fails and the whole text is shown as the message.
		assertTrue(text, matcher.find());
		return matcher.group();
	}
}
