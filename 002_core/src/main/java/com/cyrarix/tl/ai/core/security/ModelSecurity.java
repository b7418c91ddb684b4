/*
 * Defines the questions agent tools ask about model objects: reading, writing, deleting, creating,
 * setting initial values of a new object and any other command group, each answered as a boolean
 * for an acting user that the implementation fixes. requireRead and requireWrite turn a negative
 * answer into a ToolSecurityException carrying the command group and the object's type name.
 * UNCHECKED answers every question with yes, passes all objects through filterReadable and reports
 * every global class of the application model as accessible.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tool.boundsec.BoundCommandGroup;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;
import com.cyrarix.util.model.ModelService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Security of model objects for agent tools.
 * 
 * <p>
 * Tools never see the underlying access rights directly, only the question asked in terms of
 * {@link SimpleBoundCommandGroup command groups}.
 * </p>
 */
public interface ModelSecurity {

	/** Whether the acting user may read the whole object. */
	boolean canRead(TLObject obj);

	/** Whether the acting user may read the given attribute of the object. */
	boolean canRead(TLObject obj, TLStructuredTypePart attribute);

	/** Whether the acting user may modify the object. */
	boolean canWrite(TLObject obj);

	/** Whether the acting user may modify the given attribute of the object. */
	boolean canWrite(TLObject obj, TLStructuredTypePart attribute);

	/** Whether the acting user may delete the object. */
	boolean canDelete(TLObject obj);

	/** Whether the acting user may create an object of the type, in the given context. */
	boolean canCreate(TLClass type, TLObject context);

	/** Whether the acting user may create an object of the type under the given parent and
	 * composition attribute. */
	boolean canCreate(TLObject parent, TLStructuredTypePart compositionAttribute, TLClass type);

	/**
	 * Whether the acting user may supply the given {@code attribute} of a <em>newly created</em>
	 * {@code draft}.
	 * 
	 * <p>
	 * This is <em>not</em> the ability to create a new object of the type — that is
	 * {@link #canCreate(TLClass, TLObject) canCreate}.
	 * </p>
	 * 
	 * @param draft
	 *        the just-created object.
	 */
	boolean canSetInitial(TLObject draft, TLStructuredTypePart attribute);

	/** The raw decision for a {@link BoundCommandGroup} beyond the convenience methods above. */
	boolean canPerform(TLObject obj, BoundCommandGroup operation);

	/** Keeps only the objects the acting user may read. */
	<T extends TLObject> List<T> filterReadable(Collection<T> objects);

	/** The object types the acting user may perform the operation on. */
	Set<TLClass> accessibleTypes(BoundCommandGroup operation);

	// -- Hard checks ---------------------------------------------------------------------------

	/**
	 * Fails if reading the whole object is not allowed, throwing a
	 * {@link ToolSecurityException}.
	 */
	default void requireRead(TLObject obj) {
		// Decided by whichever canRead the implementation provides; the exception carries READ and
		// a type name that may be null.
		if (!canRead(obj)) {
			throw new ToolSecurityException(SimpleBoundCommandGroup.READ, typeName(obj));
		}
	}

	/**
	 * Fails if writing the whole object is not allowed, throwing a
	 * {@link ToolSecurityException}.
	 */
	default void requireWrite(TLObject obj) {
		// Same as requireRead, but for WRITE and the whole-object canWrite.
		if (!canWrite(obj)) {
			throw new ToolSecurityException(SimpleBoundCommandGroup.WRITE, typeName(obj));
		}
	}

	/**
	 * A null object or an object without type gives null instead of failing, so the exceptions
	 * above may carry no type name.
	 */
	private static String typeName(TLObject obj) {
		return obj == null || obj.tType() == null ? null : obj.tType().toString();
	}

	/**
	 * {@link ModelSecurity} that allows everything.
	 */
	ModelSecurity UNCHECKED = new ModelSecurity() {

		@Override
		public boolean canRead(TLObject obj) {
			return true;
		}

		@Override
		public boolean canRead(TLObject obj, TLStructuredTypePart attribute) {
			return true;
		}

		@Override
		public boolean canWrite(TLObject obj) {
			return true;
		}

		@Override
		public boolean canWrite(TLObject obj, TLStructuredTypePart attribute) {
			return true;
		}

		@Override
		public boolean canDelete(TLObject obj) {
			return true;
		}

		@Override
		public boolean canCreate(TLClass type, TLObject context) {
			return true;
		}

		@Override
		public boolean canCreate(TLObject parent, TLStructuredTypePart compositionAttribute, TLClass type) {
			return true;
		}

		@Override
		public boolean canSetInitial(TLObject draft, TLStructuredTypePart attribute) {
			return true;
		}

		@Override
		public boolean canPerform(TLObject obj, BoundCommandGroup operation) {
			return true;
		}

		@Override
		public <T extends TLObject> List<T> filterReadable(Collection<T> objects) {
			// List.copyOf returns an unmodifiable copy that later changes of the input do not
			// affect, and it throws NullPointerException if any element is null.
			return List.copyOf(objects);
		}

		@Override
		public Set<TLClass> accessibleTypes(BoundCommandGroup operation) {
			// The operation is ignored; the answer depends on the application model being
			// available from ModelService.
			return TLModelUtil.getAllGlobalClasses(ModelService.getApplicationModel());
		}
	};

}
