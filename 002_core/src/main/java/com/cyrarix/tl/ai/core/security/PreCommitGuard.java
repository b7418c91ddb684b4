/*
 * Contract for checking a run's staged changes before they are committed, reporting refusals as
 * Violation values instead of throwing. forRun always gives the model-security guard, while
 * PERMISSIVE checks nothing and answers false from enforces so callers can tell it apart. describe
 * folds a list of violations into one sentence for the user.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tool.boundsec.BoundCommandGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Check of a run's staged {@link ToolChangeSet} before it is committed.
 * 
 * <p>
 * The check sees the complete change set a run staged, against the acting user's model security.
 * </p>
 */
public interface PreCommitGuard {

	/**
	 * Checks the change set against the acting user's model security.
	 * 
	 * @return the refusals; empty means the check is passed.
	 */
	List<Violation> check(SecurityContext security, ToolChangeSet changes);

	/**
	 * Whether the guard enforces its checks.
	 * 
	 * <p>
	 * {@link #PERMISSIVE} answers {@code false}.
	 * </p>
	 */
	default boolean enforces() {
		return true;
	}

	/** A change the acting user is not permitted to make. */
	record Violation(TLObject object, String typeName, BoundCommandGroup operation,
			TLStructuredTypePart attribute, String reason, boolean initialValue) {}

	/**
	 * The guard used for one run.
	 */
	static PreCommitGuard forRun() {
		// A new guard each call; the guard keeps no state between checks.
		return new ModelSecurityPreCommitGuard();
	}

	/** The violations of a refused run as one line for the user, grouped by kind with the number
	 * of affected objects. */
	static String describe(List<Violation> violations) {
		// LinkedHashMap keeps the kinds in the order they first occur.
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (Violation violation : violations) {
			String type = violation.typeName() == null ? "an unnamed type" : "'" + violation.typeName() + "'";
			// An initial-value violation must carry its attribute, otherwise getName fails.
			String what = violation.initialValue()
				? "setting '" + violation.attribute().getName() + "' of new objects of type " + type
				: violation.operation().getID() + " on objects of type " + type;
			// For example, three violations with the same operation and type give one entry with
			// count 3.
			counts.merge(what, 1, Integer::sum);
		}
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (result.length() > 0) {
				result.append("; ");
			}
			// For example, two deletions refused on type T and one refused initial value of "name"
			// on T give "you attempted '<id> on objects of type 'T'' for 2 objects without
			// permission; you attempted 'setting 'name' of new objects of type 'T'' for 1 object
			// without permission"; an empty list gives an empty string.
			result.append("you attempted '").append(entry.getKey()).append("' for ").append(entry.getValue())
				.append(entry.getValue().intValue() == 1 ? " object" : " objects")
				.append(" without permission");
		}
		return result.toString();
	}

	/**
	 * A guard that enforces nothing.
	 */
	PreCommitGuard PERMISSIVE = new PreCommitGuard() {

		@Override
		public boolean enforces() {
			return false;
		}

		@Override
		public List<Violation> check(SecurityContext security, ToolChangeSet changes) {
			// Ignores its arguments, so it accepts even a null security context or change set, and
			// logs nothing.
			return List.of();
		}
	};

}
