/*
 * Creates TL-Script tools through the script tool authoring tool in the registry, then calls them
 * directly and deletes them. A created tool is registered as "custom." plus its name. Each
 * parameter is described by a map of name, type and a mandatory flag, and the script reads it as
 * $name. tearDown deletes the registry's configuration overlay file, so authored tools do not
 * carry over into the next test.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolArgumentCoercionException;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Test of {@link ScriptToolAuthoringTool} through the tool registry: an authored TL-Script tool is
 * saved in the configuration overlay, registered, and answers with the value of its script.
 */
public class TestScriptToolAuthoring extends BasicTestCase {

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestScriptToolAuthoring.class), PersistencyLayer.Module.INSTANCE,
			ModelService.Module.INSTANCE, ToolRegistryService.Module.INSTANCE));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
	}

	/**
	 * The overlay sits in the autoconf folder and is named after the registry class. The result of
	 * delete is not checked, so a missing file does no harm.
	 */
	@Override
	protected void tearDown() throws Exception {
		File overlay = new File(XMLProperties.Setting.resolveAutoconfFolder(),
			ToolRegistryService.class.getName() + ".config.xml");
		overlay.delete();
		super.tearDown();
	}

	/** A created tool is called through the registry; a deleted one is gone. */
	public void testCreateCallDelete() {
		// The name "double" is registered as custom.double, and the mandatory parameter x becomes
		// a required entry in the input schema.
		String created = call("script-tool-authoring.createScriptTool", Map.of(
			"name", "double",
			"description", "Doubles a number.",
			"parameters", List.of(Map.of("name", "x", "type", "tl.core:Integer", "mandatory", true)),
			"implementation", "$x * 2",
			"mode", "read"));
		assertTrue(created, created.contains("\"success\":true"));

		Tool tool = ToolRegistryService.getInstance().getTool("custom.double");
		assertNotNull(tool);
		assertEquals("Doubles a number.", tool.description());
		assertEquals(ToolMode.READ, tool.mode());
		assertTrue(tool.schema().inputSchemaJson(), tool.schema().inputSchemaJson().contains("\"required\":[\"x\"]"));
		// x = 21 runs $x * 2 and gives 42, which the answer shows on a line of its own.
		String doubled = tool.execute(Map.of("x", 21), ToolContext.unrestricted()).text();
		assertTrue(doubled, doubled.contains("\n42\n"));

		String detail = call("script-tool-authoring.getScriptTool", Map.of("name", "double"));
		assertTrue(detail, detail.contains("$x * 2"));

		call("script-tool-authoring.deleteScriptTool", Map.of("name", "double"));
		// After deletion, the registry returns null for the name.
		assertNull(ToolRegistryService.getInstance().getTool("custom.double"));
	}

	/** An object parameter takes the id of an object; an unknown id is refused. */
	public void testObjectParameter() {
		// The parameter's type is a model class, so the tool is called with an object id instead
		// of a value.
		call("script-tool-authoring.createScriptTool", Map.of("name", "budgetOf", "description", "The budget.",
			"parameters", List.of(Map.of("name", "p", "type", "tooltest:Project", "mandatory", true)),
			"implementation", "$p.get(`tooltest:Project#budget`)", "mode", "read"));
		TLObject project;
		// The project is created after the tool, so the id is resolved when the tool is called.
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			project = ModelService.getInstance().getFactory()
				.createObject((TLClass) TLModelUtil.findType("tooltest:Project"), null);
			project.tUpdate(project.tType().getPart("name"), "Soyuz");
			project.tUpdate(project.tType().getPart("budget"), 17.0);
			tx.commit();
		}
		Tool tool = ToolRegistryService.getInstance().getTool("custom.budgetOf");
		// The budget of 17.0 shows up as "17" on a line of its own.
		String budget = tool.execute(Map.of("p", project.tId().asString()), ToolContext.unrestricted()).text();
		assertTrue(budget, budget.contains("\n17\n"));
		try {
			// An id that refers to no object is refused while the arguments are converted, before
			// the script runs, and the message includes the id.
			tool.execute(Map.of("p", "TTProject:999999"), ToolContext.unrestricted());
			fail("No such project.");
		} catch (ToolArgumentCoercionException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("TTProject:999999"));
		}
	}

	/** A script with an unknown function is refused and registers nothing. */
	public void testBrokenScriptRefused() {
		// No parameters and no mode are given. The unknown function alone makes the compile fail,
		// and the answer names it.
		String answer = call("script-tool-authoring.createScriptTool", Map.of(
			"name", "broken", "description", "Broken.", "implementation", "noSuchFunction(1)"));
		assertTrue(answer, answer.contains("does not compile") && answer.contains("noSuchFunction"));
		assertNull(ToolRegistryService.getInstance().getTool("custom.broken"));
	}

	private static String call(String name, Map<String, Object> arguments) {
		return ToolRegistryService.getInstance().getTool(name).execute(arguments, ToolContext.unrestricted()).text();
	}
}
