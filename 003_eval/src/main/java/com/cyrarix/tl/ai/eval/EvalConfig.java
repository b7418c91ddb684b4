package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.TagName;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;

import java.util.List;
import java.util.Map;

/**
 * An evaluation suite ({@code <eval>}): the arms to compare, the scenarios each arm runs, how
 * often each runs, and the judge model of the rubric lines.
 */
@TagName(EvalConfig.TAG_NAME)
public interface EvalConfig extends ConfigurationItem {

	/** The tag name of this element. */
	String TAG_NAME = "eval";

	/** Configuration name of {@link #getRepeats()}. */
	String REPEATS = "repeats";

	/**
	 * The arms by name, in the order of declaration.
	 */
	@Name("arms")
	@Key("name")
	@EntryTag("arm")
	Map<String, Arm> getArms();

	/**
	 * The scenarios in the order of declaration.
	 */
	@Name("scenarios")
	@EntryTag("scenario")
	List<EvalScenario> getScenarios();

	/**
	 * How often each scenario runs on each arm, unless the scenario says otherwise.
	 */
	@Name(REPEATS)
	@IntDefault(3)
	int getRepeats();

	/**
	 * The model that decides {@link JudgeExpectation rubric} lines, or {@code null}.
	 */
	@Name("judge-model")
	@Nullable
	String getJudgeModel();

	/**
	 * The provider of {@link #getJudgeModel()}, or {@code null} for the one the model is served by.
	 */
	@Name("judge-provider")
	@Nullable
	String getJudgeProvider();

	/**
	 * One side of the comparison: an agent on a model.
	 */
	interface Arm extends NamedConfigMandatory {

		/** Configuration name of {@link #getAgent()}. */
		String AGENT = "agent";

		/** Configuration name of {@link #getModel()}. */
		String MODEL = "model";

		/**
		 * The agent that runs the scenarios.
		 */
		@Name(AGENT)
		@Mandatory
		String getAgent();

		/**
		 * The model the arm stands for.
		 */
		@Name(MODEL)
		@Mandatory
		String getModel();

		/**
		 * Models of further agents the arm's agent works with, e.g. its subagents.
		 */
		@Name("agent-models")
		@EntryTag("agent-model")
		List<AgentModel> getAgentModels();

		/**
		 * How many subagents may work at once; {@code 0} or less leaves the setting alone.
		 */
		@Name("subagent-workers")
		int getSubagentWorkers();
	}

	/**
	 * The model of one agent of an arm.
	 */
	interface AgentModel extends ConfigurationItem {

		/**
		 * The agent's name.
		 */
		@Name("agent")
		@Mandatory
		String getAgent();

		/**
		 * The model of the agent.
		 */
		@Name("model")
		@Mandatory
		String getModel();

		/**
		 * The provider of the model, or {@code null} for the one the model is served by.
		 */
		@Name("provider")
		@Nullable
		String getProvider();
	}

}
