package com.cyrarix.tl.ai.core.limits;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.LongDefault;

/**
 * The limits of the agent runs of one user.
 */
public interface RunLimitsConfig extends ConfigurationItem {

	/** Property name of {@link #getTokenBudget()}. */
	String TOKEN_BUDGET = "token-budget";

	/** Property name of {@link #getBudgetWindowHours()}. */
	String BUDGET_WINDOW_HOURS = "budget-window-hours";

	/**
	 * The tokens the runs of one user may spend within the {@link #getBudgetWindowHours() window};
	 * 0 or less for no limit.
	 */
	@Name(TOKEN_BUDGET)
	@LongDefault(0)
	long getTokenBudget();

	/**
	 * The hours the spending of a user is counted over.
	 */
	@Name(BUDGET_WINDOW_HOURS)
	@IntDefault(24)
	int getBudgetWindowHours();

}
