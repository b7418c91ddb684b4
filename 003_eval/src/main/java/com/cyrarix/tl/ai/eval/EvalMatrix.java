package com.cyrarix.tl.ai.eval;

import com.cyrarix.knowledge.wrap.person.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every scenario of a suite on each of its arms, as often as it repeats.
 */
public final class EvalMatrix {

	private EvalMatrix() {
		// Static only.
	}

	/**
	 * Runs the suite with the judge it names.
	 */
	public static List<RunRecord> run(EvalConfig config_, Person person_, EvalFixture fixture_) throws Exception {
		return run(config_, person_, fixture_, Judge.of(config_));
	}

	/**
	 * Runs the suite: the fixture is seeded before each repeat; an arm that cannot run gives one
	 * {@link RunOutcome#COULD_NOT_RUN} row per scenario.
	 */
	public static List<RunRecord> run(EvalConfig config_, Person person_, EvalFixture fixture_, Judge judge_)
			throws Exception {
		List<RunRecord> rows = new ArrayList<>();
		for (EvalScenario scenario : config_.getScenarios()) {
			for (EvalConfig.Arm arm : EvalConfigs.armsOf(config_, scenario)) {
				String reason = EvalRunner.whyUnusable(arm);
				if (reason != null) {
					rows.add(RunRecord.couldNotRun(scenario.getId(), arm, 1, reason));
					continue;
				}
				int repeats = EvalConfigs.repeatsOf(config_, scenario);
				for (int repeat = 1; repeat <= repeats; repeat++) {
					fixture_.seed();
					rows.add(EvalRunner.run(scenario, arm, repeat, person_, judge_));
				}
			}
		}
		return rows;
	}

}
