package com.cyrarix.tl.ai.index.onnx;

import ai.djl.huggingface.tokenizers.Encoding;
import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.cyrarix.basic.AliasManager;
import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.tl.ai.index.embed.AbstractEmbedder;
import com.cyrarix.tl.ai.index.embed.EmbeddingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Embedder running an ONNX model inside the application, tokenised with a DJL HuggingFace
 * tokenizer.
 *
 * The model files are read from a local directory. The default pooling is <b>CLS</b>: the first
 * token of the model output.
 *
 * Loading the model runs on a dedicated thread with a stack of {@link #LOAD_STACK_BYTES}.
 */
@Label("In-process ONNX model")
public class OnnxEmbedder extends AbstractEmbedder<OnnxEmbedder.Config<?>> {

	/**
	 * How the one vector per text is derived from the model output.
	 */
	public enum Pooling {
		/**
		 * The first token only.
		 */
		CLS,

		/**
		 * The average of the attended tokens, padding excluded.
		 */
		MEAN;
	}

	/**
	 * Configuration options for {@link OnnxEmbedder}.
	 */
	public interface Config<I extends OnnxEmbedder> extends AbstractEmbedder.Config<I> {

		/** Configuration name for {@link #getModelDir()}. */
		String MODEL_DIR = "model-dir";

		/** Configuration name for {@link #getModelFile()}. */
		String MODEL_FILE = "model-file";

		/** Configuration name for {@link #getTokenizerFile()}. */
		String TOKENIZER_FILE = "tokenizer-file";

		/** Configuration name for {@link #getModel()}. */
		String MODEL = "model";

		/** Configuration name for {@link #getPooling()}. */
		String POOLING = "pooling";

		/** Configuration name for {@link #getThreads()}. */
		String THREADS = "threads";

		/** Configuration name for {@link #getMaxTokens()}. */
		String MAX_TOKENS = "max-tokens";

		/** Configuration name for {@link #getMaxBatchTokens()}. */
		String MAX_BATCH_TOKENS = "max-batch-tokens";

		/** Configuration name for {@link #getRowsPerInference()}. */
		String ROWS_PER_INFERENCE = "rows-per-inference";

		/**
		 * Directory containing the model files. Supports the alias syntax <code>@{NAME}</code>,
		 * so the actual location can be changed in a separate file.
		 */
		@Name(MODEL_DIR)
		@Mandatory
		String getModelDir();

		/**
		 * File name of the ONNX model inside {@link #getModelDir()}.
		 */
		@Name(MODEL_FILE)
		@StringDefault("model.onnx")
		String getModelFile();

		/**
		 * File name of the tokenizer inside {@link #getModelDir()}.
		 */
		@Name(TOKENIZER_FILE)
		@StringDefault("tokenizer.json")
		String getTokenizerFile();

		/**
		 * Identifier of the model. If not set, the directory name is used.
		 */
		@Name(MODEL)
		@Nullable
		String getModel();

		/**
		 * How the token vectors are reduced to one vector per text.
		 */
		@Name(POOLING)
		@FormattedDefault("CLS")
		Pooling getPooling();

		/**
		 * Number of intra-op threads of the ONNX session.
		 */
		@Name(THREADS)
		@IntDefault(4)
		int getThreads();

		/**
		 * Tokens per text; longer input is truncated.
		 */
		@Name(MAX_TOKENS)
		@IntDefault(512)
		int getMaxTokens();

		/**
		 * Maximum padded tokens per inference run. A batch is padded to its longest text, so the
		 * cost is {@code batch x longest} tokens.
		 */
		@Name(MAX_BATCH_TOKENS)
		@IntDefault(8192)
		int getMaxBatchTokens();

		/**
		 * How many texts one inference run sees at most, regardless of their lengths. Values
		 * below 1 are treated as 1.
		 */
		@Name(ROWS_PER_INFERENCE)
		@IntDefault(1)
		int getRowsPerInference();

	}

	private final OrtEnvironment _environment;

	private final OrtSession _session;

	private final HuggingFaceTokenizer _tokenizer;

	private final boolean _typeIds;

	private final String _model;

	/**
	 * Stack size of the thread that loads the model (256 MB).
	 */
	static final long LOAD_STACK_BYTES = 256L * 1024 * 1024;

	/**
	 * Creates a new {@link OnnxEmbedder}.
	 *
	 * @param context
	 *        The creation context.
	 * @param config
	 *        The configuration.
	 */
	@CalledByReflection
	public OnnxEmbedder(InstantiationContext context, Config<?> config) {
		super(context, config);
		Path dir = Path.of(AliasManager.getInstance().replace(config.getModelDir()));
		Path modelFile = dir.resolve(config.getModelFile());
		Path tokenizerFile = dir.resolve(config.getTokenizerFile());
		if (!Files.isRegularFile(modelFile) || !Files.isRegularFile(tokenizerFile)) {
			throw new IllegalArgumentException("The embedding model needs " + modelFile + " and "
				+ tokenizerFile + "; see tl-ai-index/README.md for where to get them.");
		}
		_model = config.getModel() != null ? config.getModel() : dir.getFileName().toString();
		// Offline mode keeps DJL from fetching anything over the network. An explicit setting from
		// the system is kept.
		if (System.getProperty("ai.djl.offline") == null) {
			System.setProperty("ai.djl.offline", "true");
		}
		HuggingFaceTokenizer tokenizer = null;
		try {
			tokenizer =
				HuggingFaceTokenizer.builder()
					.optTokenizerPath(tokenizerFile)
					.optMaxLength(config.getMaxTokens())
					.optTruncation(true)
					.optPadding(true)
					.build();
			_tokenizer = tokenizer;
			Loaded loaded = load(modelFile.toString(), config.getThreads());
			_environment = loaded.environment();
			_session = loaded.session();
			// Some models do not declare token_type_ids. Passing an input the session lacks makes
			// the run fail, so it is only sent when present.
			_typeIds = _session.getInputNames().contains("token_type_ids");
		} catch (IOException | OrtException ex) {
			if (tokenizer != null) {
				tokenizer.close();
			}
			throw new IllegalArgumentException("Cannot load the embedding model from " + dir
				+ ": " + ex.getMessage(), ex);
		} catch (LinkageError ex) {
			if (tokenizer != null) {
				tokenizer.close();
			}
			throw new IllegalStateException("The native library of the embedding model does not "
				+ "load on this system (ONNX Runtime and the DJL tokenizer need glibc, not "
				+ "musl/Alpine): " + ex.getMessage(), ex);
		}
	}

	private record Loaded(OrtEnvironment environment, OrtSession session) {
		// Carrier between the loader thread and the constructor.
	}

	/**
	 * Performs a load operation that may fail with an {@link OrtException}.
	 */
	interface LoadStep<T> {

		/**
		 * The load.
		 */
		T run() throws OrtException;

	}

	private static Loaded load(String modelFile, int threads) throws OrtException {
		return onLoaderThread(() -> {
			OrtEnvironment environment = OrtEnvironment.getEnvironment();
			try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
				options.setIntraOpNumThreads(threads);
				// The session is created with one inter-op thread and spinning turned off for both
				// pools, so idle worker threads wait instead of busy-looping on the CPU.
				options.setInterOpNumThreads(1);
				options.addConfigEntry("session.intra_op.allow_spinning", "0");
				options.addConfigEntry("session.inter_op.allow_spinning", "0");
				return new Loaded(environment, environment.createSession(modelFile, options));
			}
		});
	}

	/**
	 * Runs {@code step} on a thread with a stack of {@link #LOAD_STACK_BYTES}, waits for it and
	 * returns its result, rethrowing any exception on the calling thread.
	 */
	static <T> T onLoaderThread(LoadStep<T> step) throws OrtException {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// Creating the session runs on a thread of its own with a large stack; the calling
		// thread's stack size cannot be raised once it is running.
		Thread loader = new Thread(null, () -> {
			try {
				result.set(step.run());
			} catch (Throwable throwable) {
				failure.set(throwable);
			}
		}, "tl-ai-index-onnx-load", LOAD_STACK_BYTES);
		loader.start();
		try {
			loader.join();
		} catch (InterruptedException ex) {
			// The interrupt flag is set again so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while the embedding model was loading.", ex);
		}
		// Checked exceptions other than OrtException cannot come from LoadStep.run, so only these
		// three cases are rethrown.
		Throwable problem = failure.get();
		if (problem instanceof OrtException ex) {
			throw ex;
		}
		if (problem instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (problem instanceof Error error) {
			throw error;
		}
		// The join makes the result written by the loader thread visible here.
		return result.get();
	}

	@Override
	public String modelId() {
		return _model;
	}

	@Override
	protected String fingerprintDetails() {
		// Settings that affect the produced vectors.
		return getConfig().getModelFile() + '|' + getConfig().getPooling() + '|' + getConfig().getMaxTokens()
			+ '|' + getConfig().getRowsPerInference();
	}

	@Override
	protected List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
		List<float[]> result = new ArrayList<>(texts.size());
		int budget = getConfig().getMaxBatchTokens();
		// A rows setting of 0 or below would never close a group, so it is raised to 1.
		int rows = Math.max(1, getConfig().getRowsPerInference());
		List<String> group = new ArrayList<>();
		int longest = 0;
		for (String text : texts) {
			// With one row per run no lengths are needed; otherwise real lengths keep every run
			// below the token budget.
			int length = rows == 1 ? 0 : _tokenizer.encode(text).getIds().length;
			// Adding a text may raise the padded width of the whole run. Example: three texts of
			// 100 tokens plus one of 3000 cost 4 x 3000 = 12000 tokens, over the 8192 default.
			int newLongest = Math.max(longest, length);
			// The padded cost of a run is rows x the longest text, so either limit closes it.
			if (!group.isEmpty()
				&& (group.size() >= rows || newLongest * (group.size() + 1) > budget)) {
				result.addAll(run(group));
				group.clear();
				// The new run starts with this text alone, so its longest length is this text's
				// length, not the maximum carried over from the closed run.
				newLongest = length;
			}
			group.add(text);
			longest = newLongest;
		}
		if (!group.isEmpty()) {
			result.addAll(run(group));
		}
		return result;
	}

	/**
	 * Embeds one inference run.
	 */
	private List<float[]> run(List<String> texts) throws EmbeddingException {
		// The tokenizer pads every text to the longest in this run, so all rows of ids and mask
		// have the same length and form a rectangular tensor.
		Encoding[] encodings = _tokenizer.batchEncode(texts);
		int rows = encodings.length;
		long[][] ids = new long[rows][];
		long[][] mask = new long[rows][];
		long[][] types = new long[rows][];
		for (int i = 0; i < rows; i++) {
			ids[i] = encodings[i].getIds();
			mask[i] = encodings[i].getAttentionMask();
			// Type ids are all zero, one per token, because each text is a single segment.
			types[i] = new long[ids[i].length];
		}
		Map<String, OnnxTensor> inputs = new HashMap<>();
		try {
			inputs.put("input_ids", OnnxTensor.createTensor(_environment, ids));
			inputs.put("attention_mask", OnnxTensor.createTensor(_environment, mask));
			if (_typeIds) {
				inputs.put("token_type_ids", OnnxTensor.createTensor(_environment, types));
			}
			// The Result is closed after pooling; pool copies the values into Java arrays before
			// that.
			try (OrtSession.Result output = _session.run(inputs)) {
				return pool(output.get(0), mask);
			}
		} catch (OrtException ex) {
			throw new EmbeddingException("The embedding model failed: " + ex.getMessage(), ex);
		} finally {
			// The input tensors hold native memory and are closed on every path, including when
			// creating a later tensor fails.
			for (OnnxTensor tensor : inputs.values()) {
				tensor.close();
			}
		}
	}

	/**
	 * Reduces the model output to one vector per text. Accepts both the pre-pooled
	 * sentence-transformer output and the raw token output.
	 *
	 * @param output
	 *        The first model output: either {@code float[batch][hidden]} (sentence embeddings) or
	 *        {@code float[batch][tokens][hidden]} (token embeddings).
	 * @param mask
	 *        Per-text attention mask, needed for mean pooling.
	 */
	private List<float[]> pool(OnnxValue output, long[][] mask) throws OrtException {
		Object value = output.getValue();
		List<float[]> result = new ArrayList<>(mask.length);
		// Sentence-transformer exports already pool, so their rows are returned as they are and
		// the configured pooling is not applied.
		if (value instanceof float[][]) {
			for (float[] v : (float[][]) value) {
				result.add(v);
			}
			return result;
		}
		// Token output is indexed [text][token][hidden]; hidden[i][0] is the first token, which
		// CLS pooling uses and whose length gives the vector size.
		float[][][] hidden = (float[][][]) value;
		for (int i = 0; i < hidden.length; i++) {
			int dimensions = hidden[i][0].length;
			float[] vector = new float[dimensions];
			if (getConfig().getPooling() == Pooling.CLS) {
				System.arraycopy(hidden[i][0], 0, vector, 0, dimensions);
			} else {
				int count = 0;
				for (int t = 0; t < hidden[i].length; t++) {
					// Only attended tokens are summed, so padding added for longer texts in the
					// same run does not dilute the mean.
					if (mask[i][t] == 1) {
						count++;
						for (int d = 0; d < dimensions; d++) {
							vector[d] += hidden[i][t][d];
						}
					}
				}
				for (int d = 0; d < dimensions; d++) {
					// Max(1, count) avoids dividing by zero when a mask has no attended token; the
					// vector then stays all zeros.
					vector[d] /= Math.max(1, count);
				}
			}
			result.add(vector);
		}
		return result;
	}

	@Override
	public void close() {
		try {
			// The session is closed first, and the tokenizer still closes even if closing the
			// session fails.
			_session.close();
		} catch (OrtException ex) {
			// Nothing to do on shutdown.
		}
		_tokenizer.close();
	}
}
