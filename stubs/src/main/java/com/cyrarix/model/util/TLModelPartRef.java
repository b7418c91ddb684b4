/*
 * Stand-in for the host framework's reference to a model part by its qualified name.
 */
package com.cyrarix.model.util;

import com.cyrarix.model.TLType;

/**
 * A qualified name that is resolved when used.
 */
public final class TLModelPartRef {

	private final String _name;

	private TLModelPartRef(String name) {
		_name = name;
	}

	/** The reference to the given qualified name. */
	public static TLModelPartRef ref(String qualifiedName) {
		return new TLModelPartRef(qualifiedName);
	}

	/** The qualified name. */
	public String qualifiedName() {
		return _name;
	}

	/**
	 * The type referenced.
	 *
	 * @throws com.cyrarix.util.error.TopLogicException
	 *         if there is no such type.
	 */
	public TLType resolveType() {
		return TLModelUtil.findType(_name);
	}

	@Override
	public String toString() {
		return _name;
	}
}
