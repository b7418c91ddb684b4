/*
 * Checks that the arms of the pm scenario configuration differ only by model, so each matrix line
 * compares models alone. Each test looks up the agent an arm names, then compares its resolved
 * model with the arm's model, or its system prompt and tool list with those of the first arm.
 * suite starts the agent definition, provider and runtime services these lookups need.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentDefinition;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.ModuleTestSetup;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * The model in the CSV must be the model of the answer -- and the arms
 * compared in a line of the matrix must not differ anywhere else.
 * <p>
 * The arms differ in the model and in nothing else. One arm whose agent
 * carries another prompt or other tools compares those, not the model.
 * </p>
 */
public class TestEvalArmsAreComparable extends BasicTestCase {

	/**
	 * Every arm answers on the model it names. Otherwise every run is filed under
	 * a model that is not the one that ran.
	 */
	public void testEachArmsAgentIsAssignedTheArmsModel() throws Exception {
		// A missing agent fails with its own message before resolveModelAssignment is reached.
		for (EvalConfig.Arm arm : TestEvalConfig.pmScenarios().getArms().values()) {
			AgentDefinition agent = agent(arm);
			assertNotNull(
				"Arm '" + arm.getName() + "' names the agent '" + arm.getAgent() + "', which is not configured.",
				agent);

			// The model resolved for the arm's agent, not the model the agent definition names, is
			// what must match.
			assertEquals("Arm '" + arm.getName() + "' says it runs on '" + arm.getModel() + "', but its agent is "
				+ "assigned another model. The CSV would then name a model that never answered.", arm.getModel(),
				AgentRuntimeService.getInstance().resolveModelAssignment(arm.getAgent()).model());
		}
	}

	/**
	 * The arms answer the same, non-empty system prompt.
	 */
	public void testAllArmsShareOneSystemPrompt() throws Exception {
		// The first arm is whichever getArms yields first; get(0) throws if no arm is configured.
		List<EvalConfig.Arm> arms = List.copyOf(TestEvalConfig.pmScenarios().getArms().values());
		EvalConfig.Arm first = arms.get(0);
		String prompt = agent(first).systemPrompt();

		assertTrue("The arms' system prompt must say what the fixture is; it is empty.",
			prompt != null && !prompt.isBlank());

		// The loop includes the first arm, which trivially matches itself.
		for (EvalConfig.Arm arm : arms) {
			assertEquals("Arm '" + arm.getName() + "' answers a different system prompt from arm '" + first.getName()
				+ "'. Every number comparing them is then about two variables at once. Copy the prompt of one into "
				+ "the other, or say in the scenario file that the prompt is what this eval varies.", prompt,
				agent(arm).systemPrompt());
		}
	}

	/**
	 * The arms carry the same, non-empty set of tools. A scenario that is
	 * supposed to withhold a tool proves nothing if only some arms offer it.
	 */
	public void testAllArmsCarryTheSameTools() throws Exception {
		List<EvalConfig.Arm> arms = List.copyOf(TestEvalConfig.pmScenarios().getArms().values());
		EvalConfig.Arm first = arms.get(0);
		// Tool order is kept, since List.copyOf preserves the iteration order of tools.
		List<String> tools = toolsOf(first);

		assertFalse("An arm with no tools cannot do any scenario of this fixture.", tools.isEmpty());

		for (EvalConfig.Arm arm : arms) {
			// Lists compare element by element, so the same tools in another order fail too.
			assertEquals("Arm '" + arm.getName() + "' carries other tools than arm '" + first.getName()
				+ "'. A scenario forbidding a tool would then forbid it on one arm and be unable to on the other.",
				tools, toolsOf(arm));
		}
	}

	private static List<String> toolsOf(EvalConfig.Arm arm) {
		return List.copyOf(agent(arm).tools());
	}

	private static AgentDefinition agent(EvalConfig.Arm arm) {
		// Looks up the configured agent the arm names.
		return AgentDefinitionQuery.getInstance().findAgentByName(arm.getAgent());
	}

	public static Test suite() {
		// Only agent definitions, providers, runtime, application and policy services are started;
		// no model is called.
		return ModuleTestSetup.setupModule(ServiceTestSetup.createSetup(new TestSuite(TestEvalArmsAreComparable.class),
			TopLogicAgentDefinitions.Module.INSTANCE,
			LLMProviderService.Module.INSTANCE,
			AgentRuntimeService.Module.INSTANCE,
			AgentApplicationService.Module.INSTANCE,
			AgentPolicyService.Module.INSTANCE));
	}

}
