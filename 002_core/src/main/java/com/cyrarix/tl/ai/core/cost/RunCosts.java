package com.cyrarix.tl.ai.core.cost;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The pricing of a run from the token usage reported by the provider.
 *
 * <p>
 * The run keeps how many tokens were spent; the prices of the model catalog determine what that
 * costs.
 * </p>
 */
public final class RunCosts {

	private static final Set<String> UNPRICED = ConcurrentHashMap.newKeySet();

	/** Overlay of the test suite; {@code null} in real operation. */
	private static volatile Function<String, ModelInfo.ModelCost> _override;

	private RunCosts() {
		// Utility class.
	}

	/**
	 * The calculated cost of the {@link TokenUsage usage} of a model.
	 *
	 * @param model
	 *        The model identifier. {@code null} means a run without a model.
	 * @param usage
	 *        The usage of the run. {@code null} or a usage without tokens costs nothing.
	 * @return Never {@code null}. Zero US dollars when there is no usage.
	 */
	public static Money costOf(String model, TokenUsage usage) {
		if (usage == null || usage.totalTokens() == 0) {
			return zero();
		}

		CostBreakdown breakdown = CostCalculator.costOf(priceOf(model), usage);
		return new Money(breakdown.total(), Money.USD);
	}

	/**
	 * The start value for a cost sum, in US dollars.
	 */
	public static Money zero() {
		return Money.zero(Money.USD);
	}

	/**
	 * The price of the model - {@code null} when none is defined.
	 *
	 * <p>
	 * A missing price is logged once per model.
	 * </p>
	 */
	public static ModelInfo.ModelCost priceOf(String model) {
		if (model == null) {
			return null;
		}

		Function<String, ModelInfo.ModelCost> overridden = _override;
		if (overridden != null) {
			return overridden.apply(model);
		}

		LLMProviderService service = LLMProviderService.getInstance();
		if (service == null) {
			return null;
		}

		ModelInfo info = service.getModel(model);
		ModelInfo.ModelCost price = info == null ? null : info.cost();

		// An unpriced model is reported once and makes no noise further.
		if (price == null && UNPRICED.add(model)) {
			Logger.info("Model '" + model
				+ "' has no price; its runs count as costing nothing. Set a price on its entry in the"
				+ " model overrides of LLMProviderService to count them.", RunCosts.class);
		}
		return price;
	}

	/**
	 * Overlay for the test suite: replaces the model prices until the returned handle is closed.
	 */
	public static RunLimitSettings.Overridden overridePrices(Function<String, ModelInfo.ModelCost> prices) {
		Function<String, ModelInfo.ModelCost> before = _override;
		_override = prices;
		return () -> _override = before;
	}
}
