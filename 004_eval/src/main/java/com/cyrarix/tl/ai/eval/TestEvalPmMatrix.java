/*
 * Runs the project management evaluation matrix end to end, but only when EvalE2e reports the
 * evaluation enabled. The test becomes the root person and installs the scripted oracle provider.
 * It hands the scenario config and a PmFixture to EvalMatrix, writes the resulting rows as CSV,
 * and prints the rendered report. suite() and runBare() both branch on the same EvalE2e.enabled()
 * check, so with the evaluation off no services are started and the test body stops at
 * EvalE2e.assumeEnabled().
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.junit.AssumptionAwareRunner;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Runs the evaluation matrix over the project management scenarios and writes the rows to a CSV
 * and a printed report.
 *
 * <p>Nothing in here asserts that the real arms pass.</p>
 */
@RunWith(AssumptionAwareRunner.class)
public class TestEvalPmMatrix extends BasicTestCase {

	/** Overrides where the rows are written. */
	public static final String OUTPUT_PROPERTY = "tl.ai.eval.out";

	/**
	 * Chooses how to run by the same switch that suite() uses. With the evaluation off,
	 * superRunBare() is taken instead of super.runBare(), since suite() then built no service
	 * setup.
	 */
	@Override
	public void runBare() throws Throwable {
		if (!EvalE2e.enabled()) {
			superRunBare();
			return;
		}
		super.runBare();
	}

	/** Runs the full matrix and leaves a CSV and a printed report behind. */
	public void testThePmMatrix() throws Exception {
		EvalE2e.assumeEnabled();

		// The matrix runs as the root person, the same person that is passed to EvalMatrix.run
		// below.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());

		// The scripted arm needs no model.
		ScriptedProvider.install(EvalScripts.oracle());
		EvalConfig config = TestEvalConfig.pmScenarios();
		List<RunRecord> rows = EvalMatrix.run(config, PersonManager.getManager().getRoot(),
			new PmFixture());

		Path csv = outputFile();
		EvalCsv.write(csv, rows);

		String report = EvalReport.render(rows);
		System.out.println();
		System.out.println("Eval rows written to " + csv.toAbsolutePath());
		System.out.println();
		System.out.println(report);

		// This is only a hint on standard output; a missing key does not by itself fail the test.
		if (EvalE2e.apiKey() == null) {
			System.out.println("No API key in the environment, so only the scripted arm ran. "
				+ "Set ANTHROPIC_API_KEY (or tl_anthropic_api_key) for the real arms.");
		}

		// This is not a gate on the agent. It fails only when the matrix produced no rows or no arm
		// could be started at all.
		assertFalse("The matrix produced no rows at all.", rows.isEmpty());

		// A row counts as having run when its outcome says ran(). The failure message lists the
		// distinct error texts of the rows that did not, so one reason repeated over many arms and
		// repeats is printed once.
		boolean anyRan = rows.stream()
			.anyMatch(r -> r.outcome().ran());
		assertTrue("No arm could be started, so this measured nothing. Reasons: "
			+ rows.stream().filter(r -> !r.outcome().ran()).map(RunRecord::error).distinct().toList(),
			anyRan);
	}

	/** Where the CSV goes: an explicit property, or a timestamped file under target/eval/. */
	private static Path outputFile() {
		// An empty property counts as unset and falls through to the default. The default path is
		// relative, so it resolves against the working directory; a run at 14:05:09 gets a file
		// name ending in -140509.csv under target/eval.
		String configured = System.getProperty(OUTPUT_PROPERTY);
		if (configured != null && !configured.isEmpty()) {
			return Paths.get(configured);
		}
		String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
		return Paths.get("target", "eval", "pm-" + stamp + ".csv");
	}

	/** Wires the module graph without the scheduler. */
	public static Test suite() {
		if (!EvalE2e.enabled()) {
			// Without the evaluation enabled, the tests run without any service setup.
			return new TestSuite(TestEvalPmMatrix.class);
		}
		// PersonManagerSetup wraps the service setup so the root person exists. Unlike the
		// headless research suite, this module list leaves out the scheduler, the web tools and
		// ResearchRuns.
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestEvalPmMatrix.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE,
			}));
	}
}
