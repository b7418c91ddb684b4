package com.cyrarix.tl.ai.index.config;

import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.text.Chunker;
import com.cyrarix.tl.ai.index.text.TextValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compiled {@link IndexedTypeConfig}.
 *
 * <p>
 * Knows, for one class, the texts (attribute or script) with their "reads", the scope script, the
 * keywords with their "reads", and whether the {@link MetaLabelProvider label} is part of the
 * embedding text.
 * </p>
 */
public final class IndexedType {

	/**
	 * One text of an indexed type: either an {@link #attribute()} or a script. "Reads" are the
	 * <i>names of the read attributes</i>; they are resolved where they are used, see
	 * {@link #readAttributes}.
	 */
	public record Part(String name, String attribute, QueryExecutor script, List<String> reads) {

		/**
		 * The text of this part for the object, cut off after at most maxChars characters; see
		 * {@link TextValues#text(Object, int)}.
		 */
		public String text(TLObject object, int maxChars) {
			// A part attribute unknown to the object's actual type yields a null value rather than
			// an exception.
			Object value;
			if (attribute != null) {
				TLStructuredTypePart part = object.tType().getPart(attribute);
				value = part == null ? null : object.tValue(part);
			} else {
				value = script.execute(object);
			}
			return TextValues.text(value, maxChars);
		}

		/**
		 * Resolves the reads to the {@link TLStructuredTypePart}s of the object's type, or
		 * <code>null</code> while the type does not have all of them. See {@link #reads}.
		 */
		public List<TLStructuredTypePart> readAttributes(TLObject object) {
			return IndexedType.attributes(object, reads);
		}
	}

	private record Keyword(QueryExecutor script, List<String> reads) {

	}

	/**
	 * A chunk of a part together with the text to embed for it (prefixed with the label when
	 * configured).
	 */
	public record PendingChunk(String part, Chunker.Chunk chunk, String embeddingText) {

	}

	/**
	 * Everything indexed from an object: its type names, its scopes, its keyword values and its
	 * chunks.
	 */
	public record Content(List<String> types, List<String> scopes, Map<String, List<String>> keywords,
			List<PendingChunk> chunks) {

	}

	private final TLClass _type;

	private final List<Part> _parts;

	private final Map<String, Part> _partsByName;

	private final QueryExecutor _scope;

	private final Map<String, Keyword> _keywords;

	private final boolean _labelPrefix;

	/**
	 * Creates the {@link IndexedType} for a configuration.
	 * 
	 * @throws IllegalArgumentException
	 *         When the configuration is inconsistent: unknown attribute, a text with both or
	 *         neither of attribute and script, a script without name, a text name used twice, a
	 *         keyword without "reads", a type that is no class.
	 */
	public IndexedType(IndexedTypeConfig config) {
		Object type = TLModelUtil.resolveQualifiedName(config.getName());
		if (!(type instanceof TLClass clazz)) {
			throw new IllegalArgumentException("'" + config.getName()
				+ "' is no class; only objects of a class are indexed.");
		}
		_type = clazz;

		_parts = new ArrayList<>();
		_partsByName = new LinkedHashMap<>();
		for (IndexedTypeConfig.TextPart textPart : config.getTexts()) {
			Part part = compile(clazz, textPart);
			// Part names must be unique within a type because parts are looked up by name.
			if (_partsByName.put(part.name(), part) != null) {
				throw new IllegalArgumentException("Type '" + config.getName()
					+ "' names the text '" + part.name() + "' twice.");
			}
			_parts.add(part);
		}

		// Scope and keyword scripts run with security disabled: indexing sees all values, and read
		// access is applied at search time through scopes.
		_scope = config.getScope() == null ? null : unfiltered(config.getScope());

		_keywords = new LinkedHashMap<>();
		for (IndexedTypeConfig.Keyword keyword : config.getKeywords()) {
			// Keywords require reads, unlike script texts, whose reads may be empty.
			if (keyword.getReads().isEmpty()) {
				throw new IllegalArgumentException("The keyword '" + keyword.getName() + "' of '"
					+ config.getName() + "' needs 'reads': the attributes its script reads.");
			}
			checkReads(clazz, keyword.getReads(), "keyword '" + keyword.getName() + "'");
			_keywords.put(keyword.getName(),
				new Keyword(unfiltered(keyword.getScript()), List.copyOf(keyword.getReads())));
		}

		_labelPrefix = config.getLabelPrefix();
	}

	private static Part compile(TLClass type, IndexedTypeConfig.TextPart textPart) {
		String attribute = textPart.getAttribute();
		// Exactly one of attribute and script must be set; both or neither is rejected.
		if ((attribute == null) == (textPart.getScript() == null)) {
			throw new IllegalArgumentException("A text of '" + TLModelUtil.qualifiedName(type)
				+ "' needs either an attribute or a script.");
		}
		if (attribute != null) {
			if (type.getPart(attribute) == null) {
				throw new IllegalArgumentException("Type '" + TLModelUtil.qualifiedName(type)
					+ "' has no attribute '" + attribute + "'.");
			}
			// An attribute text reads just its own attribute, so its reads need no configuration.
			String name = textPart.getPartName() == null ? attribute : textPart.getPartName();
			return new Part(name, attribute, null, List.of(attribute));
		}
		if (textPart.getPartName() == null) {
			throw new IllegalArgumentException("A script text of '"
				+ TLModelUtil.qualifiedName(type) + "' needs a name.");
		}
		checkReads(type, textPart.getReads(), "text '" + textPart.getPartName() + "'");
		return new Part(textPart.getPartName(), null, unfiltered(textPart.getScript()),
			List.copyOf(textPart.getReads()));
	}

	/**
	 * Checks that each read names an attribute of the type.
	 */
	private static void checkReads(TLClass type, List<String> reads, String reader) {
		for (String read : reads) {
			if (type.getPart(read) == null) {
				throw new IllegalArgumentException("Type '" + TLModelUtil.qualifiedName(type)
					+ "' has no attribute '" + read + "' that the " + reader + " reads.");
			}
		}
	}

	/**
	 * The attribute parts named, or <code>null</code> while the object's type does not have them
	 * all.
	 */
	private static List<TLStructuredTypePart> attributes(TLObject object, List<String> names) {
		// Returns null as soon as one name is missing, never a partial list.
		List<TLStructuredTypePart> result = new ArrayList<>(names.size());
		TLStructuredType type = object.tType();
		for (String name : names) {
			TLStructuredTypePart part = type.getPart(name);
			if (part == null) {
				return null;
			}
			result.add(part);
		}
		return result;
	}

	/**
	 * Compiles the script with its security checks disabled.
	 */
	private static QueryExecutor unfiltered(Expr script) {
		QueryExecutor executor = QueryExecutor.compile(script);
		executor.disableSecurity();
		return executor;
	}

	/**
	 * The class of the type.
	 */
	public TLClass type() {
		return _type;
	}

	/**
	 * The texts, in configuration order.
	 */
	public List<Part> parts() {
		return _parts;
	}

	/**
	 * The text with the given name, or <code>null</code>.
	 */
	public Part part(String name) {
		return _partsByName.get(name);
	}

	/**
	 * Whether there is a {@code <scope>} ({@link #scopes}).
	 */
	public boolean scoped() {
		return _scope != null;
	}

	/**
	 * The names of the configured keywords.
	 */
	public Set<String> keywordNames() {
		return _keywords.keySet();
	}

	/**
	 * The attribute parts a keyword is computed from, or <code>null</code> for an unknown keyword
	 * or while the object's type does not have them all.
	 */
	public List<TLStructuredTypePart> keywordAttributes(String keyword, TLObject object) {
		Keyword compiled = _keywords.get(keyword);
		return compiled == null ? null : attributes(object, compiled.reads());
	}

	/**
	 * Everything indexed from the object at once: the type hierarchy, the scopes, the keywords and
	 * the chunks the object is to be embedded as.
	 *
	 * @param maxTextChars
	 *        see {@link com.cyrarix.tl.ai.index.config.ChunkingConfig#getMaxTextChars()}.
	 */
	public Content content(TLObject object, Chunker chunker, int maxTextChars) {
		// A blank label is treated like no label, so no empty prefix lines are embedded.
		String label = _labelPrefix ? MetaLabelProvider.INSTANCE.getLabel(object) : null;
		List<PendingChunk> chunks = new ArrayList<>();
		for (Part part : _parts) {
			// Each part is chunked separately, so a chunk never spans two texts. Example: label
			// "T-1" and chunk "Fails" embed as "T-1\n\nFails".
			for (Chunker.Chunk chunk : chunker.chunk(part.text(object, maxTextChars))) {
				String embedded = label == null || label.isBlank() ? chunk.text()
					: label + "\n\n" + chunk.text();
				chunks.add(new PendingChunk(part.name(), chunk, embedded));
			}
		}

		Map<String, List<String>> keywords = new LinkedHashMap<>();
		for (Map.Entry<String, Keyword> keyword : _keywords.entrySet()) {
			keywords.put(keyword.getKey(), keywordValues(keyword.getValue().script().execute(object)));
		}

		return new Content(typeNames(object), scopes(object), keywords, chunks);
	}

	/**
	 * The ids of the scope objects computed by the scope script for the object, or an empty list
	 * when the type is unscoped.
	 */
	public List<String> scopes(TLObject object) {
		if (_scope == null) {
			return List.of();
		}
		// A set removes duplicate scopes while keeping their first order.
		Set<String> result = new LinkedHashSet<>();
		addScopes(result, _scope.execute(object));
		return List.copyOf(result);
	}

	private static void addScopes(Set<String> result, Object value) {
		// Nested collections are flattened recursively; null and values of other types are
		// ignored, as are objects without an id.
		if (value instanceof TLObject scope) {
			String id = ReadFilter.idOf(scope);
			if (id != null) {
				result.add(id);
			}
		} else if (value instanceof Collection<?> many) {
			for (Object element : many) {
				addScopes(result, element);
			}
		}
	}

	/**
	 * The qualified names of the object's class and all its generalizations.
	 */
	public static List<String> typeNames(TLObject object) {
		List<String> result = new ArrayList<>();
		// An object whose type is no class yields an empty list.
		if (object.tType() instanceof TLClass clazz) {
			for (TLClass type : TLModelUtil.getReflexiveTransitiveGeneralizations(clazz)) {
				result.add(TLModelUtil.qualifiedName(type));
			}
		}
		return result;
	}

	/**
	 * The values of a keyword result as texts: classifiers via their name, other objects via their
	 * id, collections member by member, everything else via {@link String#valueOf(Object)};
	 * <code>null</code> is skipped.
	 */
	public static List<String> keywordValues(Object value) {
		// Duplicates are removed in first-seen order.
		Set<String> result = new LinkedHashSet<>();
		addKeywords(result, value);
		return List.copyOf(result);
	}

	private static void addKeywords(Set<String> result, Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof Collection<?> many) {
			for (Object element : many) {
				addKeywords(result, element);
			}
		} else if (value instanceof TLClassifier classifier) {
			result.add(classifier.getName());
		} else if (value instanceof TLObject object) {
			String id = ReadFilter.idOf(object);
			if (id != null) {
				result.add(id);
			}
		} else {
			result.add(String.valueOf(value));
		}
	}

}
