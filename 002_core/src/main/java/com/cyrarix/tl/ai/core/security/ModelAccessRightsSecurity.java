/*
 * Answers every ModelSecurity question for one fixed account by passing that account and the
 * matching command group (READ, WRITE, DELETE, or the given operation) to ModelAccessRights. The
 * one-argument constructor looks up the engine's rights and fails if the security configuration
 * service is not running. Nothing changes after construction, so one instance gives the same
 * delegation on every call.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.security.ModelAccessRights;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.tool.boundsec.BoundCommandGroup;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * {@link ModelSecurity} evaluating {@link BoundCommandGroup}s via the application's
 * {@link ModelAccessRights}.
 * 
 * <p>
 * The acting account is an explicit parameter and is given to {@link ModelAccessRights} on every
 * call, so this class does not depend on any thread-local state.
 * </p>
 */
public class ModelAccessRightsSecurity implements ModelSecurity {

	/**
	 * Not checked for null; it is passed unchanged to every rights query, and the pre-commit guard
	 * logs a null account as "(none)".
	 */
	private final Person _person;

	private final ModelAccessRights _rights;

	/** Creates a {@link ModelAccessRightsSecurity} for the given account, using the engine's
	 * model security service. */
	public ModelAccessRightsSecurity(Person person) {
		// activeRights is evaluated before delegating, so an inactive service throws
		// IllegalStateException here and no instance is made.
		this(person, activeRights());
	}

	/** Creates a {@link ModelAccessRightsSecurity} for the given account and rights. */
	public ModelAccessRightsSecurity(Person person, ModelAccessRights rights) {
		_person = person;
		// A null rights argument throws NullPointerException with this message.
		_rights = Objects.requireNonNull(rights, "Model access rights must not be null.");
	}

	/**
	 * The engine's model security service.
	 * 
	 * <p>
	 * The {@link SecurityConfigurationService} must be running; there is no unchecked fallback.
	 * </p>
	 */
	private static ModelAccessRights activeRights() {
		// Checked on every construction; nothing is cached between instances.
		if (!SecurityConfigurationService.Module.INSTANCE.isActive()) {
			throw new IllegalStateException(
				"Model access rights are checked for every agent run, but the engine's model "
					+ "security service is not running. Re-activate it and write a <security-config>; "
					+ "there is no unchecked mode to fall back to.");
		}
		return ModelAccessRights.getInstance();
	}

	@Override
	public boolean canRead(TLObject obj) {
		return _rights.isAllowed(_person, obj, SimpleBoundCommandGroup.READ);
	}

	@Override
	public boolean canRead(TLObject obj, TLStructuredTypePart attribute) {
		return _rights.isAllowed(_person, obj, attribute, SimpleBoundCommandGroup.READ);
	}

	@Override
	public boolean canWrite(TLObject obj) {
		return _rights.isAllowed(_person, obj, SimpleBoundCommandGroup.WRITE);
	}

	@Override
	public boolean canWrite(TLObject obj, TLStructuredTypePart attribute) {
		return _rights.isAllowed(_person, obj, attribute, SimpleBoundCommandGroup.WRITE);
	}

	@Override
	public boolean canDelete(TLObject obj) {
		return _rights.isAllowed(_person, obj, SimpleBoundCommandGroup.DELETE);
	}

	@Override
	public boolean canCreate(TLClass type, TLObject context) {
		// Creation in a context; the overload below asks about creation through a composition
		// attribute of a parent instead.
		return _rights.isAllowedCreate(_person, type, context);
	}

	@Override
	public boolean canCreate(TLObject parent, TLStructuredTypePart compositionAttribute, TLClass type) {
		return _rights.isAllowedCreate(_person, parent, compositionAttribute, type);
	}

	@Override
	public boolean canSetInitial(TLObject draft, TLStructuredTypePart attribute) {
		// The initial value of a new object is decided for the WRITE command group.
		return _rights.isAllowedInitial(_person, draft, attribute, SimpleBoundCommandGroup.WRITE);
	}

	@Override
	public boolean canPerform(TLObject obj, BoundCommandGroup operation) {
		// Used for any command group beyond the fixed READ, WRITE and DELETE calls above.
		return _rights.isAllowed(_person, obj, operation);
	}

	@Override
	public <T extends TLObject> List<T> filterReadable(Collection<T> objects) {
		// The result is a new list in the input's order; the input is not changed, an empty input
		// gives an empty list, and a null collection fails at size().
		List<T> result = new ArrayList<>(objects.size());
		for (T obj : objects) {
			// Filters with isReadAllowed, a different rights call than the isAllowed with READ
			// used by canRead.
			if (_rights.isReadAllowed(_person, obj)) {
				result.add(obj);
			}
		}
		return result;
	}

	@Override
	public Set<TLClass> accessibleTypes(BoundCommandGroup operation) {
		// The set from the rights service is returned as it is.
		return _rights.getAccessibleTypes(_person, operation);
	}

	/** The account this security evaluates rights for. */
	public Person person() {
		// The pre-commit guard reads this to name the account when it logs a refused run.
		return _person;
	}

}
