package com.cyrarix.tl.ai.index.lucene;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.util.Version;

/**
 * The Lucene field names and analysis of one index.
 */
public final class IndexSchema {

	/**
	 * Version of this schema.
	 */
	public static final int SCHEMA_VERSION = 2;

	/** The object a chunk was cut from, as a model identifier. Keyword analyzed. */
	public static final String OBJECT = "object";

	/** The id of the chunk within its object. Keyword analyzed. */
	public static final String CHUNK = "chunk";

	/** The type of the indexed object. */
	public static final String TYPE = "type";

	/** The scopes, as model identifiers, the object is indexed under. */
	public static final String SCOPE = "scope";

	/** Prefix of the keyword fields, one per configured keyword attribute. */
	public static final String KEYWORD_PREFIX = "kw.";

	/**
	 * The attribute the text stems from.
	 */
	public static final String ATTRIBUTE = "attr";

	/** Structured position of the text within the attribute, see {@link Locator}. */
	public static final String LOCATOR = "loc";

	/** The object revision the text was created at; staleness is detected by comparison. */
	public static final String REVISION = "rev";

	/** Displayed text. */
	public static final String TEXT = "text";

	/** Hash of the chunk text, to recognize unchanged chunks. */
	public static final String TEXT_HASH = "text_hash";

	/** The model the vector was computed with. */
	public static final String MODEL = "model";

	/** Text for words, German. */
	public static final String TEXT_DE = "text_de";

	/** Text for words, English. */
	public static final String TEXT_EN = "text_en";

	/** The meaning vector. */
	public static final String VECTOR = "vec";

	/** All word fields, to search them together. */
	public static final String[] WORD_FIELDS = { TEXT_DE, TEXT_EN };

	/**
	 * The German and English stop words combined, shared by both text analyzers.
	 */
	static final CharArraySet STOP_WORDS;

	static {
		// The German default set is copied case-insensitively, so the English words added next
		// match regardless of case.
		CharArraySet stopWords = new CharArraySet(GermanAnalyzer.getDefaultStopSet(), true);
		stopWords.addAll(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
		// Made unmodifiable because both analyzers share this one set and must see the same stop
		// words.
		STOP_WORDS = CharArraySet.unmodifiableSet(stopWords);
	}

	private IndexSchema() {
		// No instances.
	}

	/** Field of the keyword attribute with the given name. */
	public static String keywordField(String name) {
		// A keyword attribute "status" becomes the field "kw.status".
		return KEYWORD_PREFIX + name;
	}

	/**
	 * Analyzer of the word search.
	 * 
	 * The German and English word fields get their language's analyzer, all other fields
	 * are analyzed as keywords.
	 */
	public static Analyzer analyzer() {
		// A new wrapper with new analyzers per call; fields other than the two word fields are
		// indexed and searched as single untokenized terms.
		return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),
			Map.of(TEXT_DE, new GermanAnalyzer(STOP_WORDS), TEXT_EN, new EnglishAnalyzer(STOP_WORDS)));
	}

	/** Major version of the Lucene library in use. */
	public static int luceneMajor() {
		// Read from the Lucene library on the classpath, not from any index on disk.
		return Version.LATEST.major;
	}
}
