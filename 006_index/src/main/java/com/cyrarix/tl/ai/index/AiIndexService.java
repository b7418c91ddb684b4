package com.cyrarix.tl.ai.index;

import com.cyrarix.basic.AliasManager;
import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.convert.FormatConverterFactory;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.tl.ai.index.embed.Embedder;
import com.cyrarix.util.model.ModelService;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Owns the AI index of the application: opens it on start-up, keeps it built through its sync,
 * and exposes the search in it.
 */
@ServiceDependencies({
	PersistencyLayer.Module.class,
	ModelService.Module.class,
	FormatConverterFactory.Module.class
})
@Label("AI index")
public class AiIndexService extends ConfiguredManagedClass<AiIndexService.Config<?>> {

	private final Embedder _embedder;

	private final String _embedderProblem;

	private AiIndex _index;

	/**
	 * Creates a {@link AiIndexService}.
	 * 
	 * @param context
	 *        The context to resolve service dependencies in.
	 * @param config
	 *        The configuration.
	 */
	public AiIndexService(InstantiationContext context, Config<?> config) {
		super(context, config);

		// Both stay null when no embedder is configured; the problem is set only when creation was
		// attempted and failed.
		Embedder embedder = null;
		String problem = null;
		if (config.getEmbedder() != null) {
			try {
				// A failure to create the embedder is caught, so that the index still works on
				// words alone.
				embedder = (Embedder) SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY
					.getInstance(config.getEmbedder());
			} catch (RuntimeException | LinkageError ex) {
				problem = "The embedder cannot be created, the index searches words only: "
					+ reason(ex);
				Logger.error(problem, ex, AiIndexService.class);
			}
		}
		_embedder = embedder;
		_embedderProblem = problem;
	}

	/**
	 * The message of a creation failure, unwrapping configuration errors down to their innermost
	 * cause.
	 */
	private static String reason(Throwable ex) {
		Throwable reason = ex;
		// Only configuration wrappers are unwrapped; other exceptions keep their own message. The
		// loop stops at a wrapper without a cause, so the result is never null from a missing
		// cause (the message itself may be null).
		while (reason instanceof ConfigurationError || reason instanceof ConfigurationException) {
			if (reason.getCause() == null) {
				break;
			}
			reason = reason.getCause();
		}
		return reason.getMessage();
	}

	/**
	 * The reason the configured embedder could not be created, or <code>null</code> when the index
	 * uses the configured embedder (or none).
	 */
	public String embedderProblem() {
		return _embedderProblem;
	}

	@Override
	protected void startUp() {
		super.startUp();

		// Aliases such as %VAR_PATH% in the location are replaced before the path is built.
		Path root = Path.of(AliasManager.getInstance().replace(getConfig().getLocation()));
		AiIndex index;
		try {
			index = new AiIndex(getConfig(), _embedder, root, PersistencyLayer.getKnowledgeBase());
			index.start();
		} catch (IOException | RuntimeException ex) {
			// The embedder is owned by this service; it is closed here because shutDown may not
			// run after a failed start-up.
			closeEmbedder();
			throw new RuntimeException("Cannot open the AI index in " + root + ": " + ex.getMessage(), ex);
		}
		// Assigned only after a successful start, so index() never hands out an index that failed
		// to open.
		_index = index;
	}

	@Override
	protected void shutDown() {
		if (_index != null) {
			// The sync is stopped before the embedder is closed, so no build step uses a closed
			// embedder.
			_index.stop();
			_index = null;
		}
		closeEmbedder();

		super.shutDown();
	}

	private void closeEmbedder() {
		if (_embedder != null) {
			_embedder.close();
		}
	}

	/**
	 * The running index.
	 * 
	 * @throws IllegalStateException
	 *         When the service is not started.
	 */
	public AiIndex index() {
		AiIndex index = _index;
		if (index == null) {
			throw new IllegalStateException("The AI index is not running.");
		}
		return index;
	}

	/**
	 * The {@link AiIndexService} of the application.
	 */
	public static AiIndexService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Configuration of a {@link AiIndexService}.
	 */
	public interface Config<I extends AiIndexService> extends ConfiguredManagedClass.Config<I>, AiIndexConfig {
		// Pure union.
	}

	/**
	 * {@link TypedRuntimeModule} of the {@link AiIndexService}.
	 */
	public static final class Module extends TypedRuntimeModule<AiIndexService> {

		/**
		 * Singleton {@link Module} instance.
		 */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton constructor.
		}

		@Override
		public Class<AiIndexService> getImplementation() {
			return AiIndexService.class;
		}

	}

}
