/*
 * Stand-in for the host framework's part of the application model.
 */
package com.cyrarix.model;

/**
 * A module, type, classifier or attribute of the model.
 */
public interface TLModelPart extends TLNamed {

	/** The kind of this part. */
	ModelKind getModelKind();

	/** The annotation of the given type, or null. */
	<A> A getAnnotation(Class<A> type);

	/** All annotations of this part. */
	default java.util.Collection<?> getAnnotations() {
		return java.util.List.of();
	}

	@Override
	default TLStructuredType tType() {
		return null;
	}
}
