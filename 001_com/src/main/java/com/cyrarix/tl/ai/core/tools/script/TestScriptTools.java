package com.cyrarix.tl.ai.core.tools.script;

import java.util.Map;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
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

/**
 * Test of the TL-Script tools query and changeData through the tool registry, each call in a turn
 * of its own, on the test model <code>tooltest</code>.
 */
public class TestScriptTools extends BasicTestCase {

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestScriptTools.class), PersistencyLayer.Module.INSTANCE, ModelService.Module.INSTANCE,
			ToolRegistryService.Module.INSTANCE));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
	}

	/** A change is reported with its values and saved with the turn; the query then sees it. */
	public void testChangeThenQuery() {
		String created = turn("script-exec.changeData", Map.of("script",
			"new(`tooltest:Project`)..set(`tooltest:Project#name`, \"Gemini\")..set(`tooltest:Project#budget`, 7)")).text();
		assertTrue(created, created.contains("created 1 object") && created.contains("Gemini"));

		String count = turn("data-query.query", Map.of("expression",
			"all(`tooltest:Project`).filter(p -> $p.get(`tooltest:Project#name`) == \"Gemini\").size()")).text();
		assertTrue(count, count.contains("1"));

		String raised = turn("script-exec.changeData", Map.of("script",
			"all(`tooltest:Project`).filter(p -> $p.get(`tooltest:Project#name`) == \"Gemini\")"
				+ ".foreach(p -> $p.set(`tooltest:Project#budget`, 9))")).text();
		assertTrue(raised, raised.contains("changed 1 object") && raised.contains("7 -> 9"));
	}

	/** A dry run reports the change and saves nothing; a change that breaks a rule is refused. */
	public void testDryRunAndRules() {
		String dry = turn("script-exec.changeData", Map.of("dryRun", true, "script",
			"new(`tooltest:Project`)..set(`tooltest:Project#name`, \"Mercury\")")).text();
		assertTrue(dry, dry.startsWith("Dry run, nothing was saved: the script created 1 object"));
		String count = turn("data-query.query", Map.of("expression",
			"all(`tooltest:Project`).filter(p -> $p.get(`tooltest:Project#name`) == \"Mercury\").size()")).text();
		assertTrue(count, count.contains("0"));

		try {
			turn("script-exec.changeData", Map.of("script", "new(`tooltest:Project`)"));
			fail("A project without a name breaks the rules.");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("'name' is mandatory"));
		}
	}

	/** A query that would change data is refused; one that does not compile gets the reading help. */
	public void testQueryRefusals() {
		String writes = turn("data-query.query", Map.of("expression", "new(`tooltest:Project`)")).text();
		assertTrue(writes, writes.startsWith("Error:") && writes.contains("changeData"));
		String broken = turn("data-query.query", Map.of("expression", "this is not TL-Script (")).text();
		assertTrue(broken, broken.startsWith("Error:"));
	}

	/** Runs the call in a turn that is committed afterwards. */
	private static ToolResult turn(String name, Map<String, Object> arguments) {
		TransactionScope scope = new TransactionScope(new CancellationToken());
		scope.begin();
		try {
			ToolResult result = ToolRegistryService.getInstance().getTool(name).execute(arguments,
				new ToolContext(SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE, scope));
			scope.commit();
			return result;
		} finally {
			scope.close();
		}
	}
}
