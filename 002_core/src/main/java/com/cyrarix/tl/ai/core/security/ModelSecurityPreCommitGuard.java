/*
 * Checks a staged change set in two passes against the acting account's model security. The first
 * pass asks for creation rights of each created object, write rights of each updated object and
 * its changed attributes, and delete rights of each deleted object; when the persistency layer is
 * active it runs inside withoutModifications. Creations that pass are remembered, and the second
 * pass checks each of their attributes holding a value other than the one it gets on creation with
 * canSetInitial. Every refusal is logged and added to one list shared by both passes, so the
 * result holds all refusals in pass order.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.annotate.DisplayAnnotations;
import com.cyrarix.model.provider.DefaultProvider;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tool.boundsec.BoundCommandGroup;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Checks a run's staged change set against the account's model access rights. */
public class ModelSecurityPreCommitGuard implements PreCommitGuard {

	@Override
	public List<Violation> check(SecurityContext security, ToolChangeSet changes) {
		// A null or empty change set returns an immutable empty list at once, without asking the
		// security context for anything.
		if (changes == null || changes.isEmpty()) {
			return List.of();
		}

		// The model security is taken once and used for the whole check.
		Check check = new Check(security.modelSecurity(), changes);
		if (!PersistencyLayer.Module.INSTANCE.isActive()) {
			// The return value is ignored here and below: the violations collect in the Check and
			// are returned by runInitialValues.
			check.run();
		} else {
			/* The rights queries run without allowing modifications of the knowledge base. */
			ComputationEx2<List<Violation>, RuntimeException, RuntimeException> job = check::run;
			PersistencyLayer.getKnowledgeBase().withoutModifications(job);
		}
		// The second pass always runs after the first, outside the no-modification block, and
		// returns the same list, now extended.
		return check.runInitialValues();
	}

	/**
	 * The attributes of the new object that were given a value other than the one it holds when
	 * created.
	 * 
	 * <p>
	 * Derived parts and backwards references do not count.
	 * </p>
	 */
	static List<TLStructuredTypePart> givenValues(TLObject object, TLStructuredType type) {
		// For example, a text attribute with no default provider holding "" is skipped, while the
		// same attribute holding "a" is returned.
		List<TLStructuredTypePart> result = new ArrayList<>();
		for (TLStructuredTypePart part : type.getAllParts()) {
			if (part.isDerived()) {
				continue;
			}
			if (part instanceof TLReference reference && reference.isBackwards()) {
				continue;
			}
			// The current value is read with tValue and compared with the value the attribute gets
			// on creation.
			if (isAsCreated(object, part, object.tValue(part))) {
				continue;
			}
			result.add(part);
		}
		return result;
	}

	/** {@code true} when the attribute still holds the value it gets on creation: the default of
	 * its provider or the empty value. */
	private static boolean isAsCreated(TLObject object, TLStructuredTypePart part, Object value) {
		DefaultProvider provider = DisplayAnnotations.getDefaultProvider(part);
		if (provider == null) {
			/* Without a provider only the empty value counts as the default. */
			return isEmpty(value);
		}
		if (provider.isComputedInTransaction()) {
			/* A default computed in the transaction is not available here; only the empty value
			 * counts. */
			return isEmpty(value);
		}
		// The default is computed for the object's container and compared with sameValue; for
		// example, a default of [a, b] and a value of [b, a] count as unchanged, as do a null
		// default and an empty list.
		Object initial = provider.createDefault(object.tContainer(), part);
		return sameValue(initial, value)
			|| (isEmpty(initial) && isEmpty(value));
	}

	/** {@code true} when the value is {@code null}, {@code false}, an empty text or an empty
	 * collection. */
	private static boolean isEmpty(Object value) {
		// FALSE counts as empty, so a boolean attribute without provider set to FALSE is never
		// checked, while TRUE is.
		return value == null
			|| Boolean.FALSE.equals(value)
			|| (value instanceof CharSequence text && text.length() == 0)
			|| (value instanceof Collection<?> collection && collection.isEmpty());
	}

	/** Equality comparing collections as sets, ignoring order. */
	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Collection<?> left && b instanceof Collection<?> right) {
			// Comparing as sets also drops duplicates: [a, a] and [a] are the same value.
			return new HashSet<>(left).equals(new HashSet<>(right));
		}
		// Objects.equals also handles null on either side.
		return Objects.equals(a, b);
	}

	/** One check of a change set for a fixed model security. */
	private static final class Check {

		private final ModelSecurity _model;

		private final ToolChangeSet _changes;

		private final String _accountName;

		/**
		 * Both passes add to this list, and both return it.
		 */
		private final List<Violation> _violations = new ArrayList<>();

		/** Creations that passed the first pass, whose given values the second pass still has to
		 * check. */
		private final List<ToolChangeSet.Creation> _permittedCreations = new ArrayList<>();

		Check(ModelSecurity model, ToolChangeSet changes) {
			_model = model;
			_changes = changes;
			// The name is computed once, for all log lines of this check.
			_accountName = accountName(model);
		}

		/** The account the model security decides for, for the log of a refused run. */
		private static String accountName(ModelSecurity model) {
			// Only ModelAccessRightsSecurity exposes its account; UNCHECKED and any other
			// implementation are logged as "(unknown)".
			if (model instanceof ModelAccessRightsSecurity rights) {
				Person account = rights.person();
				return account == null ? "(none)" : account.getName();
			}
			return "(unknown)";
		}

		List<Violation> run() {
			// Creations, then updates, then deletions; the violations follow this order.
			for (ToolChangeSet.Creation creation : _changes.created()) {
				checkCreation(creation);
			}
			for (Map.Entry<TLObject, Set<TLStructuredTypePart>> update : _changes.updated().entrySet()) {
				checkUpdate(update.getKey(), update.getValue());
			}
			for (TLObject deleted : _changes.deleted()) {
				checkDeletion(deleted);
			}
			return _violations;
		}

		private void checkCreation(ToolChangeSet.Creation creation) {
			TLClass type = creation.type();
			// Such a creation is neither recorded as a violation nor added to the permitted
			// creations, so its values are not checked either.
			if (type == null) {
				// A creation without type cannot be checked.
				return;
			}
			String typeName = String.valueOf(type);
			// A refusal records a CREATE violation with no attribute and stops, so the composition
			// check and the second pass do not see this creation.
			if (!_model.canCreate(type, creation.container())) {
				record(creation.object(), typeName, SimpleBoundCommandGroup.CREATE, null);
				return;
			}
			TLStructuredTypePart composition = creation.containerReference();
			// The composition check only runs when the creation has a container reference; both
			// checks must pass.
			if (composition != null && !_model.canCreate(creation.container(), composition, type)) {
				record(creation.object(), typeName, SimpleBoundCommandGroup.CREATE, null);
				return;
			}
			_permittedCreations.add(creation);
		}

		/**
		 * Second pass: for every creation permitted in the first pass, checks each attribute
		 * given a value for the right to set it initially.
		 */
		List<Violation> runInitialValues() {
			// Only meaningful after run: before it the permitted creations are empty and nothing
			// is checked.
			for (ToolChangeSet.Creation creation : _permittedCreations) {
				TLObject object = creation.object();
				for (TLStructuredTypePart attribute : ModelSecurityPreCommitGuard
					.givenValues(object, creation.type())) {
					// Attributes come in the order of getAllParts; the first refused one is
					// reported and the rest of that object is not checked.
					if (!_model.canSetInitial(object, attribute)) {
						record(object, String.valueOf(creation.type()), SimpleBoundCommandGroup.WRITE,
							attribute, true);
						/* One violation per creation is recorded. */
						break;
					}
				}
			}
			return _violations;
		}

		private void checkUpdate(TLObject object, Set<TLStructuredTypePart> attributes) {
			String typeName = typeName(object);
			// A whole-object refusal is recorded once and skips the attribute checks; otherwise
			// the first refused attribute, in the set's iteration order, is recorded, so each
			// updated object gives at most one violation.
			if (!_model.canWrite(object)) {
				record(object, typeName, SimpleBoundCommandGroup.WRITE, null);
				return;
			}
			for (TLStructuredTypePart attribute : attributes) {
				if (!_model.canWrite(object, attribute)) {
					record(object, typeName, SimpleBoundCommandGroup.WRITE, attribute);
					return;
				}
			}
		}

		private void checkDeletion(TLObject object) {
			// Each deleted object gives at most one DELETE violation.
			if (!_model.canDelete(object)) {
				record(object, typeName(object), SimpleBoundCommandGroup.DELETE, null);
			}
		}

		private void record(TLObject object, String typeName, BoundCommandGroup operation,
				TLStructuredTypePart attribute) {
			record(object, typeName, operation, attribute, false);
		}

		private void record(TLObject object, String typeName, BoundCommandGroup operation,
				TLStructuredTypePart attribute, boolean initialValue) {
			// An initial-value violation needs a non-null attribute for its name; the only caller
			// passing true also passes the attribute.
			String reason = initialValue
				? "the account may not set '" + attribute.getName() + "' of a new object of this type"
				: "the account holds no '" + operation.getID() + "' right on this type";
			// Every violation is logged at error level as well as collected.
			Logger.error("Pre-commit check failed: operation='" + operation.getID()
				+ "' type='" + (typeName == null ? "(none)" : typeName)
				+ "' user=" + _accountName + " reason=" + reason, ModelSecurityPreCommitGuard.class);
			_violations.add(new Violation(object, typeName, operation, attribute, reason, initialValue));
		}

		/** The name of the object's type, or {@code null} if it cannot be determined. */
		private static String typeName(TLObject object) {
			if (object == null) {
				return null;
			}
			TLStructuredType type;
			// A failure reading the type is caught and gives null, so the violation is still
			// recorded, with "(none)" in the log.
			try {
				type = object.tType();
			} catch (RuntimeException ex) {
				return null;
			}
			return type == null ? null : String.valueOf(type);
		}

	}

}
