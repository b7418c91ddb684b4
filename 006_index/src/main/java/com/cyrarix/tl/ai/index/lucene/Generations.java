package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * The numbered generations of an index below its root directory: each generation is one
 * complete Lucene index in a directory named by its number.
 */
public final class Generations {

	private final Path _root;

	/**
	 * Creates the generations below {@code root}.
	 */
	public Generations(Path root) {
		_root = root;
	}

	/**
	 * The directory of the generation with the given number.
	 */
	public Path path(int number) {
		return _root.resolve(Integer.toString(number));
	}

	/**
	 * The numbers of the existing generations, ascending.
	 */
	public List<Integer> numbers() {
		List<Integer> result = new ArrayList<>();
		if (!Files.isDirectory(_root)) {
			return result;
		}
		try (Stream<Path> children = Files.list(_root)) {
			children.filter(Files::isDirectory).map(child -> child.getFileName().toString())
				.filter(name -> name.matches("\\d{1,9}")).forEach(name -> result.add(Integer.valueOf(name)));
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot list the index generations in " + _root + ": " + ex.getMessage(), ex);
		}
		result.sort(null);
		return result;
	}

	/**
	 * The fingerprint of a build from the indexed types, the chunking and the embedder, together
	 * with the schema and the Lucene version: an index of another fingerprint must be built anew.
	 */
	public static String fingerprint(String types, String chunking, String embedder) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String part : new String[] { "schema " + IndexSchema.SCHEMA_VERSION,
				"lucene " + IndexSchema.luceneMajor(), types, chunking, embedder }) {
				digest.update(part.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
