/*
 * Runs the model-browser and annotation-explorer tools as the registry hands them out, with
 * unrestricted rights, and checks only substrings of the text each returns. The test model
 * tooltest must be loaded, and the framework's own modules must stay out of every listing. For an
 * unknown module or configuration interface, a JSON "error" member is expected in the text, not an
 * exception.
 */
package com.cyrarix.tl.ai.core.tools.model;

import java.util.Map;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Test of the model-browser and annotation-explorer tools through the tool registry, on the test
 * model <code>tooltest</code>.
 */
public class TestModelBrowserTool extends BasicTestCase {

	public static Test suite() {
		// The model service and tool registry are started around the suite, since call reaches the
		// tools through ToolRegistryService.getInstance().
		return ServiceTestSetup.createSetup(new TestSuite(TestModelBrowserTool.class), ModelService.Module.INSTANCE,
			ToolRegistryService.Module.INSTANCE);
	}

	/** The application's modules, types, parts and classifiers are listed; the framework's are not. */
	public void testListings() {
		String modules = call("model-browser.listModules", Map.of());
		// The quotes demand an exact JSON string value, so tooltest appearing only inside a
		// qualified name such as tooltest:Project would not satisfy this.
		assertTrue(modules, modules.contains("\"tooltest\""));
		assertFalse(modules, modules.contains("\"tl.core\""));
		String types = call("model-browser.listTypes", Map.of("moduleName", "tooltest"));
		assertTrue(types, types.contains("tooltest:Project") && types.contains("tooltest:Status"));
		String parts = call("model-browser.listTypeParts", Map.of("moduleName", "tooltest", "typeName", "Project"));
		assertTrue(parts, parts.contains("\"budget\"") && parts.contains("tooltest:Task"));
		String classifiers = call("model-browser.listClassifiers", Map.of("moduleName", "tooltest", "enumName", "Status"));
		assertTrue(classifiers, classifiers.contains("\"OPEN\"") && classifiers.contains("\"DONE\""));
		String enumParts = call("model-browser.listTypeParts", Map.of("moduleName", "tooltest", "typeName", "Status"));
		// The parts listing of an enum is expected to point to listClassifiers rather than list
		// its classifiers itself.
		assertTrue(enumParts, enumParts.contains("listClassifiers"));
		String unknown = call("model-browser.listTypes", Map.of("moduleName", "nowhere"));
		assertTrue(unknown, unknown.contains("\"error\""));
	}

	/** The outline names the types with their parts, multiplicity and markers. */
	public void testOutline() {
		String outline = call("model-browser.outlineModel", Map.of());
		assertTrue(outline, outline.contains("module tooltest"));
		// The expected line shows the outline format: part name, qualified type with [*]
		// multiplicity, then markers such as ordered and composite.
		assertTrue(outline, outline.contains("tasks: tooltest:Task[*] ordered composite"));
		assertTrue(outline, outline.contains("name: tl.core:String mandatory"));
		assertTrue(outline, outline.contains("enum Status"));
		assertFalse(outline, outline.contains("module tl.core"));
	}

	/** The schema of a configuration interface lists its properties. */
	public void testDescribeAnnotation() {
		String schema = call("annotation-explorer.describeAnnotation",
			Map.of("configInterfaceName", "com.cyrarix.tl.ai.tool.api.registry.ReflectiveToolFactory$Config"));
		assertTrue(schema, schema.contains("tool-class"));
		String unknown = call("annotation-explorer.describeAnnotation", Map.of("configInterfaceName", "no.Such"));
		assertTrue(unknown, unknown.contains("\"error\""));
	}

	private static String call(String name, Map<String, Object> arguments) {
		// Only the text is kept and the failed flag is ignored, so refusals are detected through
		// the text they carry.
		return ToolRegistryService.getInstance().getTool(name).execute(arguments, ToolContext.unrestricted()).text();
	}
}
