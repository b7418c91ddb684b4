package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.ReadOnly;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.basic.config.order.DisplayOrder;
import com.cyrarix.basic.func.Function0;
import com.cyrarix.basic.func.Function1;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.tl.ai.core.provider.catalog.ModelCatalogEntry;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;
import com.cyrarix.tl.ai.core.provider.catalog.ModelsDevFetcher;
import com.cyrarix.tl.ai.core.provider.health.FailoverConfig;
import com.cyrarix.tl.ai.core.provider.health.ModelAvailability;
import com.cyrarix.tl.ai.core.provider.health.ModelTarget;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Resolves model names to {@link LLMProvider} instances, using the configured
 * provider definitions.
 *
 */
@Label("LLM providers")
public class LLMProviderService extends ConfiguredManagedClass<LLMProviderService.Config<?>> {

	/**
	 * Option provider listing the names of the configured providers.
	 */
	public static class ServiceProviderOptions extends Function0<List<String>> {

		@Override
		public List<String> apply() {
			// Returns an empty list while the module is inactive, as getInstance() could then be
			// null.
			if (!LLMProviderService.Module.INSTANCE.isActive()) {
				return List.of();
			}
			return getInstance().getConfiguredProviderNames();
		}
	}

	/**
	 * Option provider listing the models offered by the configured providers.
	 */
	public static class ServiceModelOptions extends Function0<List<String>> {

		@Override
		public List<String> apply() {
			if (!LLMProviderService.Module.INSTANCE.isActive()) {
				return List.of();
			}
			return getInstance().getConfiguredModelNames();
		}
	}

	/**
	 * LLM provider service configuration.
	 */
	@DisplayOrder({
		Config.PROVIDERS,
		Config.FAILOVER,
		Config.MODEL_CATALOG,
	})
	public interface Config<I extends LLMProviderService> extends ConfiguredManagedClass.Config<I> {

		/** Providers by name. */
		String PROVIDERS = "providers";

		@Name(PROVIDERS)
		@EntryTag("provider")
		@Key("name")
		Map<String, LLMProviderConfig.Config> getProviders();

		String MODEL_CATALOG = "model-catalog";

		@Name(MODEL_CATALOG)
		ModelCatalogConfig getModelCatalog();

		String FAILOVER = "failover";

		@Name(FAILOVER)
		FailoverConfig getFailover();

	}

	/**
	 * Settings of the model catalog.
	 */
	public interface ModelCatalogConfig extends ConfigurationItem {

		/** The endpoint the catalog is fetched from by default. */
		String DEFAULT_CATALOG_URL = "https://models.dev/api.json";

		/**
		 * The endpoint the catalog is fetched from.
		 */
		String CATALOG_URL = "catalog-url";

		@Name(CATALOG_URL)
		@StringDefault(DEFAULT_CATALOG_URL)
		@ReadOnly
		String getCatalogUrl();

		/** Whether to fetch the remote catalog in the background after start-up. */
		String FETCH_REMOTE_CATALOG = "fetch-remote-catalog";

		@Name(FETCH_REMOTE_CATALOG)
		@BooleanDefault(true)
		boolean getFetchRemoteCatalog();

		/** The model metadata copied from the catalog, keyed by model name. */
		String MODEL_CONFIGURATION = "llm-configuration";

		@Name(MODEL_CONFIGURATION)
		@Label("Model metadata")
		@ReadOnly
		@EntryTag("model")
		@Key("name")
		Map<String, ModelCatalogEntry.Config> getModelConfiguration();

		/**
		 * The overrides applied on top of {@link #getModelConfiguration()}, keyed by model
		 * name.
		 */
		String MODEL_OVERRIDES = "model-overrides";

		@Name(MODEL_OVERRIDES)
		@Label("Model overrides")
		@EntryTag("model")
		@Key("name")
		Map<String, ModelCatalogEntry.OverrideConfig> getModelOverrides();
	}

	private static final Duration CATALOG_DEADLINE = Duration.ofSeconds(60);

	// Volatile (reset on shutDown, visible to other threads): getInstance() is
	// null while the service is down.
	private static volatile LLMProviderService _instance;
	private final InstantiationContext _context;
	private Map<String, List<String>> _modelProviders;
	private Map<String, LLMProviderConfig> _providerConfigs;

	/**
	 * The effective model catalog: the loaded metadata (bundled or downloaded) overlaid by
	 * the configured overrides. {@code null} while the service is not running.
	 *
	 * <p>
	 * Immutable — it is replaced as a whole, never mutated, so reading threads need no
	 * synchronization.
	 * </p>
	 */
	private volatile Map<String, ModelInfo> _models;
	/** The thread loading the remote catalog, or {@code null}. */
	private Thread _catalogLoader;
	private volatile ModelAvailability _health = new ModelAvailability(null, Clock.systemUTC());

	/**
	 * Creates an {@link LLMProviderService} from configuration.
	 */
	@CalledByReflection
	public LLMProviderService(InstantiationContext context, Config<?> config) {
		super(context, config);
		_context = context;
	}

	/**
	 * The service instance, or {@code null} if not started.
	 */
	public static LLMProviderService getInstance() {
		return _instance;
	}

	/**
	 * The live model health tracker.
	 */
	public ModelAvailability modelHealth() {
		return _health;
	}

	/**
	 * The ordered list of (model, provider) targets to try when {@code model} (hosted by
	 * {@code provider}, if given) is unavailable: the model itself first, followed by the
	 * configured failover chain. Falls back to the model alone if no chain is configured.
	 *
	 * <p>
	 * The provider matters: the same model may be hosted by several providers.
	 * </p>
	 *
	 * @param model
	 *        The primary model identifier. May be {@code null} or blank, in which case no
	 *        target is returned.
	 * @param provider
	 *        The provider hosting the primary model, or {@code null}, if the provider
	 *        should be selected from the configured providers of the model.
	 * @return the ordered list of targets; empty only if {@code model} is {@code null} or
	 *         blank. An entry carries a provider only when one was named.
	 */
	public List<ModelTarget> failoverChain(String model, String provider) {
		if (model == null || model.isBlank()) {
			return List.of();
		}
		ModelTarget configured = new ModelTarget(model, blankToNull(provider));
		FailoverConfig failover = getConfig().getFailover();
		// Chains are keyed by model only, so the named provider does not select the chain.
		FailoverConfig.Chain chain = failover == null ? null : failover.getChains().get(model);
		if (chain == null || chain.getFallbacks().isEmpty()) {
			return List.of(configured);
		}
		List<ModelTarget> result = new ArrayList<>();
		result.add(configured);
		for (FailoverConfig.Target fallback : chain.getFallbacks()) {
			ModelTarget target = new ModelTarget(fallback.getModel(), blankToNull(fallback.getProvider()));
			// Skips fallbacks that sameAs an entry already present, so each target is tried once
			// even when the chain repeats the primary model or an earlier fallback.
			if (result.stream().noneMatch(target::sameAs)) {
				result.add(target);
			}
		}
		// Returned list is immutable.
		return List.copyOf(result);
	}

	@Override
	protected void startUp() {
		super.startUp();
		// The old top-level models/providers configuration must be migrated by hand
		// before the new provider config can be read. Refuse it here.
		LLMService.refuseOldConfiguration(_context);
		// Published before the provider maps are built, so a failing refuseUnroutableReferences()
		// below still leaves getInstance() returning this half-started instance.
		_instance = this;
		ModelDiscoveryHelper.clearCache();
		Map<String, LLMProviderConfig> providerConfigs = new LinkedHashMap<>();
		Map<String, List<String>> modelProviders = new LinkedHashMap<>();
		for (Map.Entry<String, LLMProviderConfig.Config> entry : getConfig().getProviders().entrySet()) {
			String providerName = entry.getKey();
			LLMProviderConfig providerConfig = _context.getInstance(entry.getValue());
			providerConfigs.put(providerName, providerConfig);
			for (String model : providerConfig.getConfiguredModels()) {
				// A provider listing the same model twice is recorded once; the list keeps the
				// order in which providers are configured, which getProvidersOf() reports.
				List<String> exposedBy = modelProviders.computeIfAbsent(model, name -> new ArrayList<>());
				if (!exposedBy.contains(providerName)) {
					exposedBy.add(providerName);
				}
			}
		}
		// Immutable copy; readers on other threads see either the old null or the complete map.
		_providerConfigs = Map.copyOf(providerConfigs);
		// Freeze the index, too: getProvidersOf() hands these lists out directly.
		Map<String, List<String>> index = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : modelProviders.entrySet()) {
			index.put(entry.getKey(), List.copyOf(entry.getValue()));
		}
		_modelProviders = Map.copyOf(index);
		// Refuse references that cannot be routed, and run nothing on a half-dead
		// configuration.
		refuseUnroutableReferences();
		_health = new ModelAvailability(getConfig().getFailover(), Clock.systemUTC());
		ModelCatalogConfig catalogConfig = getConfig().getModelCatalog();

		// Empty when no provider names a catalog id; then neither the bundled snapshot nor the
		// remote catalog is loaded and the catalog stays empty.
		Map<String, Set<String>> catalogRequested = buildCatalogProviderModels();
		// Start from the bundled catalog snapshot.
		Map<String, ModelInfo> bundled = catalogConfig != null && !catalogRequested.isEmpty()
			? ModelsDevFetcher.loadSnapshot(catalogRequested) : Map.of();
		installCatalog(bundled);

		int overrideCount = catalogConfig == null ? 0 : catalogConfig.getModelOverrides().size();
		Logger.info("LLMProviderService started with " + getConfig().getProviders().size() + " provider(s), "
			+ bundled.size() + " model(s) from the bundled catalog"
			+ (overrideCount > 0 ? ", " + overrideCount + " model override(s)" : "") + ".",
			LLMProviderService.class);

		// The remote catalog is loaded in the background, so it does not delay start-up.
		if (catalogConfig != null && !catalogRequested.isEmpty() && catalogConfig.getFetchRemoteCatalog()) {
			String url = catalogConfig.getCatalogUrl();
			// Captures url, the requested models and the bundled map as locals, so the loader
			// never reads the configuration or fields that shutDown() clears.
			Thread loader = new Thread(() -> loadRemoteCatalog(url, catalogRequested, bundled), "Model catalog");
			// A daemon thread does not keep the JVM alive if the fetch is still running at exit.
			loader.setDaemon(true);
			// Published under the lock before start() so that the loader's own identity check in
			// loadRemoteCatalog() sees itself as current; starting first could let a fast loader
			// find a null field and drop its result.
			synchronized (this) {
				_catalogLoader = loader;
			}
			loader.start();
		}
	}

	private void loadRemoteCatalog(String url, Map<String, Set<String>> requested, Map<String, ModelInfo> bundled) {
		Map<String, ModelInfo> remote;
		try {
			remote = ModelsDevFetcher.fetch(url, requested, CATALOG_DEADLINE);
		} catch (InterruptedException ex) {
			// The service was shut down before the catalog was read.
			return;
		} catch (IOException ex) {
			// Any fetch failure, including the 60 second deadline, leaves the bundled catalog in
			// place.
			Logger.warn("Could not load the model catalog from " + url + " (" + ex.getMessage()
				+ "); the bundled catalog stays in use.", LLMProviderService.class);
			return;
		}

		// Remote metadata replaces bundled entries; installCatalog() applies the
		// overrides on top.
		Map<String, ModelInfo> combined = new LinkedHashMap<>(bundled);
		combined.putAll(remote);
		// The identity check and the install share this lock with shutDown() and startUp(), so a
		// loader that shutDown() has already detached can never publish its catalog after the
		// service stopped or restarted.
		synchronized (this) {
			// The service may have been shut down, or stopped and started again, while
			// the catalog was loading. This thread computed its result before that and
			// must not install it afterwards.
			if (_catalogLoader != Thread.currentThread()) {
				return;
			}
			_catalogLoader = null;
			installCatalog(combined);
		}
		Logger.info("Loaded " + remote.size() + " model(s) from the model catalog at " + url + ".",
			LLMProviderService.class);
	}

	/**
	 * Replaces the effective model catalog.
	 *
	 * <p>
	 * The configured model entries are refilled from the catalog on every call.
	 * </p>
	 */
	private synchronized void installCatalog(Map<String, ModelInfo> catalog) {
		ModelCatalogConfig catalogConfig = getConfig().getModelCatalog();
		Map<String, ModelCatalogEntry.OverrideConfig> overrides;
		if (catalogConfig == null) {
			overrides = Map.of();
		} else {
			// Refill the configured entries in place.
			Map<String, ModelCatalogEntry.Config> catalogEntries = catalogConfig.getModelConfiguration();
			// Clears and refills the live configuration map, so the model metadata shown in the
			// configuration always matches the last installed catalog.
			catalogEntries.clear();
			for (Map.Entry<String, ModelInfo> entry : catalog.entrySet()) {
				catalogEntries.put(entry.getKey(), ModelCatalogEntry.toConfig(entry.getKey(), entry.getValue()));
			}
			overrides = catalogConfig.getModelOverrides();
		}
		Map<String, ModelInfo> merged = new LinkedHashMap<>(catalog);
		for (Map.Entry<String, ModelCatalogEntry.OverrideConfig> entry : overrides.entrySet()) {
			// An override wins over the catalog entry; for a model absent from the catalog the
			// base passed is null. Example: catalog {a, b} with override for b and c yields a,
			// overridden b, overridden c.
			merged.put(entry.getKey(),
				ModelCatalogEntry.overrideToModelInfo(entry.getValue(), catalog.get(entry.getKey())));
		}
		// Replaced as a whole under the method lock; getModel() reads the volatile field once
		// without locking.
		_models = Map.copyOf(merged);
	}

	@Override
	protected void shutDown() {
		try {
			Thread loader;
			// Detaching under the lock makes a still-running loader fail its identity check even
			// if it ignores the interrupt.
			synchronized (this) {
				loader = _catalogLoader;
				_catalogLoader = null;
			}
			if (loader != null) {
				loader.interrupt();
			}
			_instance = null;
			_modelProviders = null;
			_providerConfigs = null;
			_models = null;
		} finally {
			// Always pass to super.
			super.shutDown();
		}
	}

	/**
	 * Refuses a configuration that references models or providers which cannot be routed.
	 *
	 * <p>
	 * The throw fails service start-up instead of surfacing as an
	 * {@link IllegalStateException} when the reference is first used.
	 * </p>
	 */
	private void refuseUnroutableReferences() {
		List<String> refusals = refusals(getConfig().getFailover(), _modelProviders, _providerConfigs.keySet());
		if (refusals.isEmpty()) {
			return;
		}
		for (String refusal : refusals) {
			_context.error(refusal);
		}
		throw new ConfigurationError(ResKey.text("The failover configuration cannot be routed to providers, "
			+ "so this service is not running: " + String.join(" ", refusals)));
	}

	static List<String> refusals(FailoverConfig failover, Map<String, List<String>> modelProviders,
			Set<String> providerNames) {
		List<String> result = new ArrayList<>();
		if (failover != null) {
			for (Map.Entry<String, FailoverConfig.Chain> entry : failover.getChains().entrySet()) {
				for (FailoverConfig.Target fallback : entry.getValue().getFallbacks()) {
					addRefusal(result,
						"The fallback for model '" + entry.getKey() + "'",
						new ModelRef(fallback.getModel(), blankToNull(fallback.getProvider())),
						modelProviders, providerNames);
				}
			}
		}
		return result;
	}

	/**
	 * A reason the given model could not be routed at the given provider, or {@code null}
	 * if it can.
	 *
	 * <p>
	 * The runtime twin of the start-up checks: a reference that cannot be routed would
	 * otherwise surface as an {@link IllegalStateException} only when first used.
	 * </p>
	 *
	 * @param subject
	 *        names the reference, e.g. {@code "The model group 'x' for model 'gpt-5.5'"}.
	 */
	public String routingRefusal(String subject, String model, String provider) {
		if (model == null || model.isBlank()) {
			return null;
		}
		Map<String, List<String>> modelProviders = _modelProviders == null ? Map.of() : _modelProviders;
		Set<String> providerNames = _providerConfigs == null ? Set.of() : _providerConfigs.keySet();
		// A provider-less reference to a model no provider exposes is refused here; addRefusal()
		// alone would accept it, as it only rejects more than one exposing provider.
		if ((provider == null || provider.isBlank())
			&& modelProviders.getOrDefault(model, List.of()).isEmpty()) {
			return subject + ": no provider exposes model '" + model
				+ "'; the configured models are " + modelProviders.keySet() + ".";
		}
		List<String> refusals = new ArrayList<>();
		addRefusal(refusals, subject, new ModelRef(model, blankToNull(provider)), modelProviders, providerNames);
		return refusals.isEmpty() ? null : refusals.get(0);
	}

	private static void addRefusal(List<String> refusals, String subject, ModelRef ref,
			Map<String, List<String>> modelProviders, Set<String> providerNames) {
		String model = ref.model();
		if (model == null || model.isBlank()) {
			// Nothing to route.
			return;
		}
		List<String> exposedBy = modelProviders.getOrDefault(model, List.of());
		String provider = ref.provider();
		// A named provider must both be configured and expose the model; the first failing check
		// yields the message.
		if (provider != null) {
			if (!providerNames.contains(provider)) {
				refusals.add(subject + ": the provider '" + provider + "' named for model '"
					+ model + "' is not configured; configured providers are " + providerNames + ".");
			} else if (!exposedBy.contains(provider)) {
				refusals.add(subject + ": the provider '" + provider + "' does not expose model '"
					+ model + "'; it exposes " + modelsOf(provider, modelProviders) + ".");
			}
		} else if (exposedBy.size() > 1) {
			// A provider-less reference would make buildProvider throw.
			refusals.add(subject + ": model '" + model + "' is exposed by " + exposedBy
				+ ", so one of them must be named as the provider.");
		}
	}

	private static List<String> modelsOf(String providerName, Map<String, List<String>> modelProviders) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : modelProviders.entrySet()) {
			if (entry.getValue().contains(providerName)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * The models explicitly allowed by any of the configured providers.
	 */
	public List<String> getConfiguredModelNames() {
		return modelNamesOf(getConfig().getProviders());
	}

	static List<String> modelNamesOf(Map<String, LLMProviderConfig.Config> providers) {
		if (providers == null) {
			return List.of();
		}
		Set<String> result = new LinkedHashSet<>();
		for (LLMProviderConfig.Config config : providers.values()) {
			List<String> models = config.getModels();
			if (models != null) {
				result.addAll(models);
			}
		}
		return List.copyOf(result);
	}

	/**
	 * The names of the configured providers, for selecting one of them explicitly.
	 */
	public List<String> getConfiguredProviderNames() {
		return List.copyOf(getConfig().getProviders().keySet());
	}

	/**
	 * The names of the providers that expose the given model, in the order they are
	 * configured in.
	 */
	public List<String> getProvidersOf(String modelName) {
		if (_modelProviders == null) {
			return List.of();
		}
		return _modelProviders.getOrDefault(modelName, List.of());
	}

	/**
	 * Resolves a model name to a newly created {@link LLMProvider} instance.
	 *
	 * @param modelName
	 *        The model name
	 * @return a new {@link LLMProvider} instance for the model's provider
	 * @throws IllegalStateException
	 *         if the model is not hosted by any configured provider, or only ambiguously so
	 */
	public LLMProvider buildProvider(String modelName) {
		return buildProvider(modelName, null);
	}

	/**
	 * Resolves a model and an optionally chosen provider to a newly created
	 * {@link LLMProvider} instance.
	 *
	 * @param modelName
	 *        The model name
	 * @param providerName
	 *        The provider, or {@code null}, to select one of the providers exposing the
	 *        model.
	 * @return a new {@link LLMProvider} instance for the model's provider
	 * @throws IllegalStateException
	 *         if the model is not hosted by the named or any configured provider, or only
	 *         ambiguously so
	 */
	public LLMProvider buildProvider(String modelName, String providerName) {
		LLMProviderConfig providerConfig = lookupProvider(modelName, providerName);
		if (providerConfig == null) {
			throw new IllegalStateException(unroutable(modelName, providerName));
		}
		return providerConfig.createProvider();
	}

	private LLMProviderConfig lookupProvider(String modelName, String providerName) {
		// Null while the service is not running, so buildProvider() then throws
		// IllegalStateException.
		if (_providerConfigs == null || modelName == null) {
			return null;
		}
		List<String> exposedBy = getProvidersOf(modelName);
		if (providerName != null && !providerName.isBlank()) {
			// A named provider is used only if it exposes the model, even if it is configured.
			return exposedBy.contains(providerName) ? _providerConfigs.get(providerName) : null;
		}
		// Returns null for zero or several providers; unroutable() then tells the two cases apart
		// for the error message.
		if (exposedBy.size() != 1) {
			// Zero providers: not configured. Several: ambiguous — and picking one would
			// depend on the declaration order of the configuration.
			return null;
		}
		return _providerConfigs.get(exposedBy.get(0));
	}

	private String unroutable(String modelName, String providerName) {
		List<String> exposedBy = getProvidersOf(modelName);
		if (providerName != null && !providerName.isBlank()) {
			if (_providerConfigs != null && _providerConfigs.containsKey(providerName)) {
				return "Provider '" + providerName + "' does not expose model '" + modelName
					+ "'. It exposes: " + modelsOf(providerName, _modelProviders) + ".";
			}
			return "No provider named '" + providerName + "' is configured for model '" + modelName
				+ "'. Configured providers: " + getConfiguredProviderNames();
		}
		if (exposedBy.isEmpty()) {
			return "No provider configured for model: " + modelName
				+ ". Available models: " + (_modelProviders == null ? List.of() : _modelProviders.keySet());
		}
		return "Model '" + modelName + "' is exposed by the providers " + exposedBy
			+ ". Name one of them to select the provider.";
	}

	/**
	 * Returns a catalog entry for the given model API name from the catalog.
	 */
	public ModelInfo getModel(String modelId) {
		Map<String, ModelInfo> models = _models;
		if (models == null) {
			return null;
		}
		return models.get(modelId);
	}

	/**
	 * The provider identifier of the catalog to use for the given model, or {@code null},
	 * if it could not be determined.
	 *
	 * <p>
	 * The id is looked up from the providers exposing the model; if they disagree, the
	 * result is {@code null}.
	 * </p>
	 */
	public String getProviderId(String modelName) {
		if (_providerConfigs == null) {
			return null;
		}
		String result = null;
		boolean first = true;
		// A model exposed by no provider yields null; with one or more, all exposing providers
		// must agree on the catalog id, a null id included.
		for (String providerName : getProvidersOf(modelName)) {
			// The index is built from the same providers as _providerConfigs, so this lookup does
			// not return null.
			String catalogId = _providerConfigs.get(providerName).getCatalogProviderId();
			if (first) {
				result = catalogId;
				first = false;
			} else if (!Objects.equals(result, catalogId)) {
				// The same model name at providers with diverging catalog ids.
				return null;
			}
		}
		return result;
	}

	/**
	 * The provider identifier of the catalog to use for the given model, preferring the
	 * {@code providerName}, if present. See {@link #getProviderId(String)}!
	 */
	public String getProviderId(String modelName, String providerName) {
		if (providerName == null || providerName.isBlank()) {
			return getProviderId(modelName);
		}
		LLMProviderConfig providerConfig = lookupProvider(modelName, providerName);
		return providerConfig == null ? null : providerConfig.getCatalogProviderId();
	}

	/**
	 * The rate-limit wait from the configured failover defaults.
	 */
	public int rateLimitWaitSeconds() {
		FailoverConfig failover = getConfig().getFailover();
		// 180 seconds when no failover section is configured.
		return failover == null ? 180 : failover.getRateLimitWaitSeconds();
	}

	private static String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}

	/**
	 * A model reference: a model and the provider it was named with, which is optional.
	 */
	record ModelRef(String model, String provider) {
	}

	/**
	 * The models of each catalog provider id, collected from the configured providers that
	 * name a catalog id.
	 */
	private Map<String, Set<String>> buildCatalogProviderModels() {
		Map<String, Set<String>> result = new LinkedHashMap<>();
		// Reads _providerConfigs, so it is valid only after startUp() has filled that map.
		for (LLMProviderConfig providerConfig : _providerConfigs.values()) {
			String catalogId = providerConfig.getCatalogProviderId();
			if (catalogId != null && !catalogId.isBlank()) {
				// Providers sharing a catalog id pool their models into one set, so each catalog
				// provider is requested once.
				result.computeIfAbsent(catalogId, id -> new LinkedHashSet<>())
					.addAll(providerConfig.getConfiguredModels());
			}
		}
		return result;
	}

	/**
	 * All distinct models offered by the given providers (for the usage-model selection).
	 */
	public static class AllowedModelOptions extends Function1<List<String>, Map<String, LLMProviderConfig.Config>> {

		@Override
		public List<String> apply(Map<String, LLMProviderConfig.Config> providers) {
			if (providers == null || providers.isEmpty()) {
				return List.of();
			}
			Set<String> allModels = new LinkedHashSet<>();
			for (LLMProviderConfig.Config config : providers.values()) {
				List<String> models = config.getModels();
				if (models != null) {
					allModels.addAll(models);
				}
			}
			// Returns a mutable list, unlike modelNamesOf(), which builds the same union.
			return new ArrayList<>(allModels);
		}
	}

	public static final class Module extends TypedRuntimeModule<LLMProviderService> {

		/**
		 * Singleton {@link LLMProviderService.Module} instance.
		 */
		public static final LLMProviderService.Module INSTANCE = new LLMProviderService.Module();

		private Module() {
			// Singleton constructor.
		}

		@Override
		public Class<LLMProviderService> getImplementation() {
			return LLMProviderService.class;
		}
	}

}
