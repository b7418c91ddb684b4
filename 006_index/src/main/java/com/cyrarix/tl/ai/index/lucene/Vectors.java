package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.FloatVectorValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.util.VectorUtil;

/**
 * Reading, normalizing and averaging the float vectors of a {@link IndexSchema#VECTOR}
 * field.
 */
public final class Vectors {

	private Vectors() {
		// No instances.
	}

	/** Dot product of equal length vectors. */
	public static float dot(float[] a, float[] b) {
		return VectorUtil.dotProduct(a, b);
	}

	/** Normalizes {@code vector} to unit length; zero vectors and unit vectors are unchanged. */
	public static float[] normalized(float[] vector) {
		double norm2 = 0;
		for (float x : vector) {
			// The square is taken in float and only then widened, so very large components can
			// overflow before the sum.
			norm2 += (double) (x * x);
		}
		// Norms within 1e-4 of one count as unit and the same array is returned, not a copy;
		// callers must not mutate it.
		if (Math.abs(norm2 - 1) < 1e-4 || norm2 == 0) {
			return vector;
		}
		float norm = (float) Math.sqrt(norm2);
		float[] result = new float[vector.length];
		for (int n = 0; n < vector.length; n++) {
			result[n] = vector[n] / norm;
		}
		return result;
	}

	/**
	 * Mean of the given chunk vectors, normalized to unit length; {@code null} if
	 * {@code vectors} is empty.
	 */
	public static float[] mean(List<float[]> vectors) {
		if (vectors.isEmpty()) {
			return null;
		}
		// All vectors must be at least as long as the first; longer ones are cut to its length.
		float[] sum = new float[vectors.get(0).length];
		for (float[] vector : vectors) {
			for (int n = 0; n < sum.length; n++) {
				sum[n] += vector[n];
			}
		}
		// The sum is normalized directly, since scaling by the count would not change its
		// direction.
		return normalized(sum);
	}

	/** Reads the vectors of {@code field} for {@code docs}; missing vectors are absent. */
	public static Map<Integer, float[]> read(IndexReader reader, String field, int[] docs) throws IOException {
		// FloatVectorValues can only be advanced, never jumped backwards; read in document order.
		int[] sorted = docs.clone();
		// Sorting makes the documents of each leaf contiguous, so each leaf's vector values are
		// opened once.
		Arrays.sort(sorted);
		List<LeafReaderContext> leaves = reader.leaves();
		Map<Integer, float[]> result = new HashMap<>();

		FloatVectorValues values = null;
		int leafIndex = -1;
		LeafReaderContext leaf = null;
		for (int doc : sorted) {
			int index = ReaderUtil.subIndex(doc, leaves);
			if (index != leafIndex) {
				leafIndex = index;
				leaf = leaves.get(index);
				// Null when the leaf has no vectors for the field; its documents are then skipped.
				values = leaf.reader().getFloatVectorValues(field);
			}
			if (values == null) {
				continue;
			}
			// Vector values are addressed by leaf-local document numbers, e.g. global 105 in a
			// leaf based at 100 is 5.
			int local = doc - leaf.docBase;
			if (values.docID() < local) {
				// Duplicate documents reach here with the cursor already on them and are read
				// again without advancing.
				values.advance(local);
			}
			// The vector values may reuse their buffer between calls.
			if (values.docID() == local) {
				// After advancing past a document without a vector, the cursor lies beyond it and
				// nothing is stored.
				result.put(doc, values.vectorValue().clone());
			}
		}
		return result;
	}

	/**
	 * Reads the vectors of {@code field} for {@code docs}, in the order of {@code docs};
	 * documents without a vector are skipped.
	 */
	public static List<float[]> readAll(IndexReader reader, String field, int[] docs) throws IOException {
		Map<Integer, float[]> vectors = read(reader, field, docs);
		List<float[]> result = new ArrayList<>();
		// The input order is kept, which the sorted read does not preserve.
		for (int doc : docs) {
			float[] vector = vectors.get(doc);
			if (vector != null) {
				result.add(vector);
			}
		}
		return result;
	}
}
