package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Helpers of the index tests: temporary directories, random vectors and chunk documents.
 */
public final class IndexFixture {

	private IndexFixture() {
		// Static only.
	}

	/** A new temporary directory. */
	public static Path tempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix);
	}

	/** Deletes the directory with everything in it; nothing for a missing directory. */
	public static void deleteRecursively(Path dir) throws IOException {
		if (dir == null || !Files.exists(dir)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.delete(path);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			});
		}
	}

	/** A vector of normally distributed components with the given deviation. */
	public static float[] gauss(Random random, int dims, double sigma) {
		float[] result = new float[dims];
		for (int n = 0; n < dims; n++) {
			result[n] = (float) (random.nextGaussian() * sigma);
		}
		return result;
	}

	/** The sum of both vectors, normalized to unit length. */
	public static float[] plus(float[] a, float[] b) {
		float[] sum = new float[a.length];
		for (int n = 0; n < a.length; n++) {
			sum[n] = a[n] + b[n];
		}
		return Vectors.normalized(sum);
	}

	/** Chunk number n of the object in the part "text". */
	public static IndexGeneration.ChunkDoc chunk(String object, int n, List<String> types, List<String> scopes,
			String text, float[] vector) {
		return new IndexGeneration.ChunkDoc(object, "text", new Locator(n, 0, 0, text.length()), types, scopes,
			Map.of(), 1, text, Integer.toHexString(text.hashCode()), vector == null ? null : "test", vector);
	}
}
