package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.binary.BinaryData;
import com.cyrarix.basic.io.binary.BinaryDataFactory;
import com.cyrarix.basic.io.binary.ClassRelativeBinaryContent;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.junit.AssumptionAwareRunner;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.tools.web.WebToolsService;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * For each arm: writes its models into a configuration layer, restarts the agent runtime, then
 * runs the scenarios.
 * 
 * <p>
 * Skipped unless {@link ResearchE2e} is enabled.
 * </p>
 * 
 * @see EvalMatrix
 */
@RunWith(AssumptionAwareRunner.class)
public class TestResearchEval extends BasicTestCase {

	/**
	 * Layers added for the current arm, removed before the next arm and in {@link #tearDown()}.
	 */
	private final List<BinaryData> _layers = new ArrayList<>();

	@Override
	public void runBare() throws Throwable {
		// When disabled, the test is still run through the plain path so the runner can report the
		// assumption as skipped, without the service setup the enabled path expects.
		if (!ResearchE2e.enabled()) {
			superRunBare();
			return;
		}

		super.runBare();
	}

	@Override
	protected void tearDown() throws Exception {
		FixtureWeb.clear();
		// An empty list means no arm installed a layer, so the configuration was never changed and
		// needs no reload or restart.
		if (!_layers.isEmpty()) {
			XMLProperties.Module.INSTANCE.config().getTypedConfigs().removeAll(_layers);
			_layers.clear();
			// Restarts after removing the layers so the following tests see the runtime as the
			// base configuration defines it, not the last arm's models.
			restartRuntime();
		}

		super.tearDown();
	}

	/**
	 * Runs every selected arm on the research scenarios, writes the rows to a CSV file and
	 * prints every verdict with its reason.
	 */
	public void testTheResearchQuestions() throws Exception {
		ResearchE2e.assumeEnabled();
		// Runs as root so the agent runs and any objects they create have a person to belong to.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
		ResearchFixture.install();

		EvalConfig config = selected(researchScenarios());
		Judge judge = judge(config);
		List<RunRecord> rows = new ArrayList<>();
		// Copies the key set first, so restricting the configuration per arm does not touch the
		// collection being iterated.
		for (String arm : List.copyOf(config.getArms().keySet())) {
			// Each pass evaluates one arm only, because the runtime can hold the models of just
			// one arm at a time.
			EvalConfig single = EvalConfigs.restrictedTo(config, List.of(arm));
			runOn(single.getArms().get(arm));
			rows.addAll(EvalMatrix.run(single, PersonManager.getManager().getRoot(), () -> {
				// Nothing to seed.
			}, judge));
		}
		Path csv = outputFile();
		EvalCsv.write(csv, rows);
		System.out.println();
		System.out.println("Research eval rows written to " + csv.toAbsolutePath() + ", judged by "
			+ judge.model());
		System.out.println();
		System.out.println(EvalReport.render(rows));
		for (RunRecord row : rows) {
			for (Verdict verdict : row.verdicts()) {
				System.out.println(row.scenarioId() + " / " + row.arm() + " #" + row.repeat() + " - "
					+ verdict.label() + ": " + (verdict.passed() ? "PASS" : "FAIL") + " - "
					+ verdict.detail());
			}
		}

		// Not about quality: only checks that at least one arm actually ran.
		assertFalse("The run produced no rows at all.", rows.isEmpty());
		// Passes as long as any row ran; otherwise the message lists the distinct errors of the
		// rows that did not run, which would be empty only if no rows existed.
		assertTrue(
			"No arm could be started, so this measured nothing. Reasons: "
				+ rows.stream().filter(r -> !r.outcome().ran()).map(RunRecord::error).distinct()
					.toList(),
			rows.stream().anyMatch(r -> r.outcome().ran()));
	}

	/**
	 * The question set.
	 */
	static EvalConfig researchScenarios() throws Exception {
		return EvalConfigs.load(
			new ClassRelativeBinaryContent(TestResearchEval.class, "research-scenarios.config.xml"));
	}

	/**
	 * The question set after the system properties narrowed it.
	 * 
	 * <p>
	 * {@code -Dtl.ai.research.arms=a,b} restricts the arms,
	 * {@code -Dtl.ai.research.scenarios=a,b} narrows the questions, and
	 * {@code -Dtl.ai.research.repeats=1} sets the number of repeats.
	 * </p>
	 */
	private static EvalConfig selected(EvalConfig config) {
		String arms = System.getProperty("tl.ai.research.arms", "").strip();
		if (!arms.isEmpty()) {
			List<String> wanted = Arrays.stream(arms.split(",")).map(String::strip).toList();
			// An unknown name fails here instead of silently dropping that arm from the run.
			assertTrue("Unknown arm in -Dtl.ai.research.arms=" + arms, config.getArms().keySet().containsAll(wanted));
			config = EvalConfigs.restrictedTo(config, wanted);
		}
		// Works on a copy so that narrowing scenarios and repeats leaves the loaded configuration
		// untouched.
		EvalConfig result = TypedConfiguration.copy(config);
		String ids = System.getProperty("tl.ai.research.scenarios", "").strip();
		if (!ids.isEmpty()) {
			Set<String> wanted = Arrays.stream(ids.split(",")).map(String::strip).collect(Collectors.toSet());
			result.getScenarios().removeIf(scenario -> !wanted.contains(scenario.getId()));
			// Comparing sizes catches a misspelt id: with "a,zz" and only "a" present, two are
			// wanted but one remains.
			assertEquals("Unknown scenario in -Dtl.ai.research.scenarios=" + ids, wanted.size(),
				result.getScenarios().size());
		}
		String repeats = System.getProperty("tl.ai.research.repeats", "").strip();
		if (!repeats.isEmpty()) {
			// Integer.valueOf throws NumberFormatException on a value that is not a number.
			result.update(result.descriptor().getProperty("repeats"),
				Integer.valueOf(repeats));
		}
		// Checks the narrowed configuration again.
		EvalConfigs.check(result);
		return result;
	}

	/**
	 * One grader for the whole run.
	 * 
	 * <p>
	 * The model from {@code -Dtl.ai.research.judge}, otherwise the one the question file names.
	 * </p>
	 */
	private static Judge judge(EvalConfig config) {
		String model = System.getProperty("tl.ai.research.judge", "").strip();
		if (model.isEmpty()) {
			return Judge.of(config);
		}
		// An empty judge-provider is passed on as is when the property is missing.
		return new Judge(model, System.getProperty("tl.ai.research.judge-provider", "").strip());
	}

	/**
	 * Installs a configuration layer with the arm's default model, agent overrides and subagent
	 * capacity, restarts the agent runtime and checks that it resolves the arm's models.
	 */
	private void runOn(EvalConfig.Arm arm) throws Exception {
		/* Replaces the previous arm's layer, so an arm does not inherit models a previous arm
		 * set. */
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().removeAll(_layers);
		// Cleared right after removal so that a failure later in this method leaves no layer
		// listed twice.
		_layers.clear();
		StringBuilder overrides = new StringBuilder();
		for (EvalConfig.AgentModel agentModel : arm.getAgentModels()) {
			overrides.append("<agent name=\"").append(agentModel.getAgent()).append("\" model=\"")
				.append(agentModel.getModel()).append('"');
			// A null or blank provider adds no attribute, so the runtime's own provider choice
			// applies.
			if (agentModel.getProvider() != null && !agentModel.getProvider().isBlank()) {
				overrides.append(" provider=\"").append(agentModel.getProvider()).append('"');
			}
			overrides.append("/>");
		}
		// Zero or less leaves out the capacity element, so the runtime keeps its configured
		// subagent worker count.
		String capacity = arm.getSubagentWorkers() > 0
			? "<capacity subagent-workers=\"" + arm.getSubagentWorkers() + "\"/>" : "";
		Path file = Files.createTempFile("research-arm", ".config.xml");
		// Values are inserted unescaped, so a model or agent name containing a quote or angle
		// bracket would yield invalid XML.
		Files.writeString(file, """
			<?xml version="1.0" encoding="utf-8" ?>
			<application config:interface="com.cyrarix.basic.config.ApplicationConfig$Config"
				xmlns:config="http://www.top-logic.com/ns/config/6.0"
			>
				<services>
					<config service-class="com.cyrarix.tl.ai.core.agent.AgentRuntimeService">
						<instance class="com.cyrarix.tl.ai.core.agent.AgentRuntimeService" default-model="%s">
							%s
							<agent-overrides>%s</agent-overrides>
						</instance>
					</config>
				</services>
			</application>
			""".formatted(arm.getModel(), capacity, overrides), StandardCharsets.UTF_8);
		// The file must outlive this method, because the layer refers to it and reloads read it
		// again; it is removed only when the JVM exits.
		file.toFile().deleteOnExit();

		BinaryData layer =
			BinaryDataFactory.createBinaryDataWithName(file.toFile(), file.getFileName().toString());
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(layer);
		// Recorded before the restart, so tearDown removes the layer even when the restart or the
		// assertions below fail.
		_layers.add(layer);
		restartRuntime();

		// Confirms the layer actually took effect, so an ignored override cannot be mistaken for a
		// result of the arm's model.
		assertEquals(arm.getModel(), AgentRuntimeService.getInstance().getDefaultModel());
		for (EvalConfig.AgentModel agentModel : arm.getAgentModels()) {
			assertEquals(agentModel.getModel(),
				AgentRuntimeService.getInstance().resolveModel(agentModel.getAgent()));
		}
	}

	/**
	 * Reloads the configuration and restarts the agent runtime, so that it reads the current
	 * layers.
	 */
	private static void restartRuntime() throws Exception {
		// Reload must come first; restarting the module alone would rebuild the runtime from the
		// old configuration.
		assertTrue("The configuration reloads.", ApplicationConfig.getInstance().reload());
		ModuleUtil.INSTANCE.restart(AgentRuntimeService.Module.INSTANCE, null);
	}

	/**
	 * The CSV file: {@code -Dtl.ai.eval.out} if set, otherwise a time-stamped file under
	 * {@code target/eval}.
	 */
	private static Path outputFile() {
		String configured = System.getProperty("tl.ai.eval.out");
		if (configured != null && !configured.isEmpty()) {
			return Paths.get(configured);
		}
		// A seconds-resolution stamp, e.g. research-20240102-030405.csv; two runs in the same
		// second write to the same file.
		String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
		return Paths.get("target", "eval", "research-" + stamp + ".csv");
	}

	/**
	 * A plain suite when disabled, otherwise the suite with the services the agent runtime
	 * needs.
	 */
	public static Test suite() {
		if (!ResearchE2e.enabled()) {
			return new TestSuite(TestResearchEval.class);
		}

		// Only the enabled path starts these services, so a disabled run needs no model provider
		// or network.
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestResearchEval.class),
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				WebToolsService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE));
	}
}
