package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.ConfigurationReader;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.io.character.CharacterContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads evaluation descriptors, refuses those that could only produce a misleading result, and
 * resolves what a scenario runs on.
 */
public final class EvalConfigs {

	private EvalConfigs() {
		// Static only.
	}

	/**
	 * Reads and {@link #check(EvalConfig) checks} the {@code <eval>} descriptor.
	 */
	public static EvalConfig load(BinaryContent content_) throws ConfigurationException {
		return check(reader().setSource(content_));
	}

	/**
	 * Reads and {@link #check(EvalConfig) checks} the {@code <eval>} descriptor.
	 */
	public static EvalConfig load(CharacterContent content_) throws ConfigurationException {
		return check(reader().setSource(content_));
	}

	private static ConfigurationReader reader() {
		return new ConfigurationReader(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			Map.of(EvalConfig.TAG_NAME, TypedConfiguration.getConfigurationDescriptor(EvalConfig.class)));
	}

	private static EvalConfig check(ConfigurationReader reader_) throws ConfigurationException {
		EvalConfig result = (EvalConfig) reader_.read();
		check(result);
		return result;
	}

	/**
	 * Refuses, with an {@link IllegalArgumentException} that says why, a descriptor whose result
	 * would mislead: a scenario that checks nothing or only what must not happen, a tool sequence
	 * that names no tool, an arm that is not configured, an id declared twice, a rubric without a
	 * judge model.
	 */
	public static void check(EvalConfig config_) {
		Set<String> ids = new HashSet<>();
		for (EvalScenario scenario : config_.getScenarios()) {
			String id = scenario.getId();
			if (!ids.add(id)) {
				throw new IllegalArgumentException("Scenario '" + id + "' is declared twice.");
			}
			if (scenario.getExpectations().isEmpty()) {
				throw new IllegalArgumentException("Scenario '" + id + "' asserts nothing: it has no expectations.");
			}
			for (Expectation expectation : scenario.getExpectations()) {
				if (expectation instanceof ToolSequence tools && tools.getRequired().isEmpty()
					&& tools.getForbidden().isEmpty()) {
					throw new IllegalArgumentException("Scenario '" + id
						+ "' has a tool-sequence naming neither a required nor a forbidden tool.");
				}
				if (expectation instanceof JudgeExpectation && isBlank(config_.getJudgeModel())) {
					throw new IllegalArgumentException("Scenario '" + id
						+ "' is graded by a judge, but the eval names no judge-model.");
				}
			}
			if (scenario.getExpectations().stream().noneMatch(EvalConfigs::isPositive)) {
				throw new IllegalArgumentException("Scenario '" + id
					+ "' only says what must NOT have happened, which a run that did nothing also satisfies.");
			}
			for (String arm : scenario.getArms()) {
				if (!config_.getArms().containsKey(arm)) {
					throw new IllegalArgumentException("Scenario '" + id + "' names the arm '" + arm
						+ "' which is not configured.");
				}
			}
		}
	}

	/**
	 * A copy of the suite with only the named arms; a scenario left without any of its arms is
	 * dropped.
	 */
	public static EvalConfig restrictedTo(EvalConfig config_, List<String> arms_) {
		EvalConfig result = TypedConfiguration.copy(config_);
		result.getArms().keySet().retainAll(arms_);
		// A scenario's emptied arm list would mean "all arms", so such a scenario goes.
		result.getScenarios().removeIf(scenario -> {
			if (scenario.getArms().isEmpty()) {
				return false;
			}
			scenario.getArms().retainAll(arms_);
			return scenario.getArms().isEmpty();
		});
		return result;
	}

	/**
	 * The arms the scenario runs on: its own, or all arms of the suite.
	 */
	public static List<EvalConfig.Arm> armsOf(EvalConfig config_, EvalScenario scenario_) {
		if (scenario_.getArms().isEmpty()) {
			return new ArrayList<>(config_.getArms().values());
		}
		List<EvalConfig.Arm> result = new ArrayList<>();
		for (String name : scenario_.getArms()) {
			EvalConfig.Arm arm = config_.getArms().get(name);
			if (arm != null) {
				result.add(arm);
			}
		}
		return result;
	}

	/**
	 * How often the scenario runs on each arm.
	 */
	public static int repeatsOf(EvalConfig config_, EvalScenario scenario_) {
		return scenario_.getRepeats() > 0 ? scenario_.getRepeats() : config_.getRepeats();
	}

	/**
	 * Whether the expectation says what must have happened, so that a run that did nothing
	 * fails it.
	 */
	public static boolean isPositive(Expectation expectation_) {
		if (expectation_ instanceof ToolSequence tools) {
			return !tools.getRequired().isEmpty();
		}
		if (expectation_ instanceof CitationExpectation citations) {
			return citations.getMinSources() > 0 || citations.getMinDomains() > 0;
		}
		return expectation_ instanceof KbQuery || expectation_ instanceof Presented
			|| expectation_ instanceof JudgeExpectation;
	}

	private static boolean isBlank(String value_) {
		return value_ == null || value_.isBlank();
	}

}
