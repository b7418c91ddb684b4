package com.cyrarix.tl.ai.index.config;

import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.util.TLModelUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The indexed types of a configuration, resolved to their {@link IndexedType}.
 * 
 * <p>
 * Resolution of a class that is not configured itself falls back to its (transitive)
 * generalizations.
 * </p>
 */
public final class IndexedTypes {

	private final Map<TLClass, IndexedType> _byType = new LinkedHashMap<>();

	/**
	 * Resolves the given configurations.
	 */
	public IndexedTypes(Collection<IndexedTypeConfig> configs) {
		for (IndexedTypeConfig config : configs) {
			IndexedType indexed = new IndexedType(config);
			// The same class configured twice is rejected; a subclass may still be configured
			// separately and then overrides its generalization.
			if (_byType.put(indexed.type(), indexed) != null) {
				throw new IllegalArgumentException(
					"The type '" + config.getName() + "' is configured twice.");
			}
		}
	}

	/**
	 * All configured types.
	 */
	public Collection<IndexedType> all() {
		return _byType.values();
	}

	/**
	 * The {@link IndexedType} responsible for the given object, or <code>null</code> if its class
	 * is not indexed.
	 */
	public IndexedType forObject(TLObject object) {
		TLStructuredType type = object.tType();
		return type instanceof TLClass clazz ? forClass(clazz) : null;
	}

	/**
	 * The {@link IndexedType} responsible for the given class, or <code>null</code> if neither it
	 * nor any of its generalizations is indexed.
	 */
	public IndexedType forClass(TLClass clazz) {
		IndexedType own = _byType.get(clazz);
		if (own != null) {
			return own;
		}

		// The first configured generalization found in this traversal wins when several are
		// configured, so the order is the library's generalization order.
		for (TLClass general : TLModelUtil.getTransitiveGeneralizations(clazz)) {
			IndexedType inherited = _byType.get(general);
			if (inherited != null) {
				return inherited;
			}
		}

		return null;
	}

	/**
	 * All concrete specializations of the indexed types.
	 */
	public Set<TLClass> concreteClasses() {
		Set<TLClass> result = new LinkedHashSet<>();
		for (TLClass type : _byType.keySet()) {
			for (TLClass concrete : TLModelUtil.getConcreteSpecializations(type)) {
				// Filters out specializations that would be resolved to no type; every collected
				// class belongs to some indexed type, possibly a more specific one. A class
				// reached through several types is kept once.
				if (forClass(concrete) != null) {
					result.add(concrete);
				}
			}
		}
		return result;
	}

	/**
	 * The qualified names of all configured types.
	 */
	public List<String> names() {
		return _byType.keySet().stream().map(TLModelUtil::qualifiedName).toList();
	}

}
