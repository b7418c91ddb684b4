package com.cyrarix.tl.ai.core.provider.catalog;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;

/**
 * The configuration form of a model catalog entry.
 */
public final class ModelCatalogEntry {

	private ModelCatalogEntry() {
		// Utility class.
	}

	/**
	 * The values of a model that an override may set; unset values are {@code null}.
	 */
	public interface Values extends ConfigurationItem {

		/** The model name. */
		@Name("name")
		String getName();

		void setName(String value);

		/** The input price in USD per million tokens. */
		@Name("input-price")
		@Nullable
		Double getInputPrice();

		void setInputPrice(Double value);

		/** The output price in USD per million tokens. */
		@Name("output-price")
		@Nullable
		Double getOutputPrice();

		void setOutputPrice(Double value);

		/** The cache read price in USD per million tokens. */
		@Name("cache-read-price")
		@Nullable
		Double getCacheReadPrice();

		void setCacheReadPrice(Double value);

		/** The cache write price in USD per million tokens. */
		@Name("cache-write-price")
		@Nullable
		Double getCacheWritePrice();

		void setCacheWritePrice(Double value);

		/** The reasoning price in USD per million tokens. */
		@Name("reasoning-price")
		@Nullable
		Double getReasoningPrice();

		void setReasoningPrice(Double value);

		/** The context window in tokens. */
		@Name("context-window")
		@Nullable
		Integer getContextWindow();

		void setContextWindow(Integer value);

		/** The output limit in tokens. */
		@Name("max-output")
		@Nullable
		Integer getMaxOutput();

		void setMaxOutput(Integer value);

		/** Whether the model calls tools. */
		@Name("tool-call")
		@Nullable
		Boolean getToolCall();

		void setToolCall(Boolean value);

		/** Whether the model reasons. */
		@Name("reasoning")
		@Nullable
		Boolean getReasoning();

		void setReasoning(Boolean value);

		/** Whether the model takes images and documents. */
		@Name("attachment")
		@Nullable
		Boolean getAttachment();

		void setAttachment(Boolean value);
	}

	/**
	 * A model's metadata as copied from the catalog.
	 */
	public interface Config extends Values {
		// All values given.
	}

	/**
	 * A partial override of a model's metadata.
	 */
	public interface OverrideConfig extends Values {
		// Only the values given replace the catalog's.
	}

	/**
	 * The configuration form of the catalog entry.
	 */
	public static Config toConfig(String name, ModelInfo info) {
		Config config = TypedConfiguration.newConfigItem(Config.class);
		config.setName(name);
		config.setInputPrice(info.cost().input());
		config.setOutputPrice(info.cost().output());
		config.setCacheReadPrice(info.cost().cacheRead());
		config.setCacheWritePrice(info.cost().cacheWrite());
		config.setReasoningPrice(info.cost().reasoning());
		config.setContextWindow(info.limits().contextWindow());
		config.setMaxOutput(info.limits().maxOutput());
		config.setToolCall(info.capabilities().toolCall());
		config.setReasoning(info.capabilities().reasoning());
		config.setAttachment(info.capabilities().attachment());
		return config;
	}

	/**
	 * The entry with the override's values in place of the base's.
	 *
	 * @param base
	 *        The catalog entry, or {@code null} if the model is not in the catalog.
	 */
	public static ModelInfo overrideToModelInfo(OverrideConfig override, ModelInfo base) {
		ModelInfo.ModelCost cost = base == null ? new ModelInfo.ModelCost(0, 0, null, null, null, null) : base.cost();
		ModelInfo.Limits limits = base == null ? new ModelInfo.Limits(Integer.MAX_VALUE, Integer.MAX_VALUE)
			: base.limits();
		ModelInfo.Capabilities capabilities = base == null ? new ModelInfo.Capabilities(true, false, false)
			: base.capabilities();
		return new ModelInfo(
			new ModelInfo.ModelCost(
				or(override.getInputPrice(), cost.input()),
				or(override.getOutputPrice(), cost.output()),
				or(override.getCacheReadPrice(), cost.cacheRead()),
				or(override.getCacheWritePrice(), cost.cacheWrite()),
				or(override.getReasoningPrice(), cost.reasoning()),
				cost.tieredCost()),
			new ModelInfo.Limits(
				or(override.getContextWindow(), limits.contextWindow()),
				or(override.getMaxOutput(), limits.maxOutput())),
			new ModelInfo.Capabilities(
				or(override.getToolCall(), capabilities.toolCall()),
				or(override.getReasoning(), capabilities.reasoning()),
				or(override.getAttachment(), capabilities.attachment())));
	}

	private static <T> T or(T value, T fallback) {
		return value != null ? value : fallback;
	}
}
