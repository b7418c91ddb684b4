/*
 * Checks that a script request turns its filter map into sets of keyword names, with a single
 * knowledge base and the model service running around the test.
 */
package com.cyrarix.tl.ai.index.script;

import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.util.model.ModelService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;

/**
 * Tests for {@link AiIndexScriptFunctions}.
 */
public class TestAiIndexScriptFunctions extends BasicTestCase {

	public void testClassifierFiltersByItsName() {
		// One value comes from IndexTestModel.kind and one is a plain string; both must end up as
		// the same kind of name in the resulting set.
		Map<String, Object> filters = Map.of("kind", List.of(IndexTestModel.kind("RISK"), "REQUIREMENT"));
		assertEquals(Map.of("kind", Set.of("RISK", "REQUIREMENT")), AiIndexScriptFunctions
			.request("pump", Map.of("filters", filters))
			.filters());
	}

	/** Suite over the test model. */
	public static Test suite() {
		return KBSetup.getSingleKBTest(
			ServiceTestSetup.createSetup(new TestSuite(TestAiIndexScriptFunctions.class), ModelService.Module.INSTANCE));
	}

}
