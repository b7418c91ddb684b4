/*
 * Decides whether a tool may be used, based on the model types it declares, by asking a
 * TypeReadAccess about each declared name. unreadableTypes walks the declared list: it returns
 * empty at the first readable type, collects the unreadable ones, and logs unknown ones once per
 * name for all tools together. permits and denialReason are both built on it; denialReason turns a
 * non-empty list into a message for the model. The default TypeReadAccess resolves names through
 * TLModelUtil and loads the READ-accessible classes from a ModelSecurity once per instance. It
 * also accepts a type when one of its concrete specialisations is readable.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.Logger;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLType;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides, on the strength of the types a {@link Tool} declares, whether it may be used at all.
 * 
 * <p>
 * One readable declared type is enough to permit the tool. A declared type the model does not have
 * is ignored rather than treated as a refusal, but reported once.
 * </p>
 */
public class DeclaredTypeAccess {

	/**
	 * Result of reading the rights for one type.
	 */
	public enum Verdict {
		/** The running account has Read rights for the type. */
		READABLE,

		/** The type exists, but no Read right on it is granted. */
		UNREADABLE,

		/** The model does not know the declared type. */
		NO_SUCH_TYPE
	}

	/**
	 * Reads the Read rights for a type identified by its qualified name.
	 */
	@FunctionalInterface
	public interface TypeReadAccess {
		/**
		 * unreadableTypes treats any result other than READABLE or UNREADABLE as an unknown type.
		 */
		Verdict readAccess(String qualifiedTypeName);
	}

	/** Types already reported for being unknown to the model, so each is logged only once. */
	private static final Set<String> UNRESOLVED_REPORTED = ConcurrentHashMap.newKeySet();

	/**
	 * Either the reading backed by ModelSecurity or any supplied TypeReadAccess. The decision
	 * logic itself never touches the model.
	 */
	private final TypeReadAccess _access;

	/**
	 * Checks against the rights given by the {@link ModelSecurity}.
	 */
	public DeclaredTypeAccess(ModelSecurity modelSecurity) {
		// Each instance created this way gets its own lazily filled set of readable types; see
		// modelRights.
		this(modelRights(modelSecurity));
	}

	/**
	 * Checks against the given reading of the rights.
	 */
	public DeclaredTypeAccess(TypeReadAccess access) {
		_access = access;
	}

	/**
	 * Whether the tool may be used.
	 * 
	 * @see #unreadableTypes(Tool)
	 */
	public boolean permits(Tool tool) {
		// Unlike denialReason, this does not log the refusal. Unknown types are still reported,
		// through unreadableTypes.
		return unreadableTypes(tool).isEmpty();
	}

	/**
	 * Why the tool may not be used, or {@code null} if it may.
	 * 
	 * <p>
	 * Logs the refusal.
	 * </p>
	 */
	public String denialReason(Tool tool) {
		// Evaluates the types once through decide, so unknown types are reported by that single
		// pass.
		String reason = decide(tool);
		if (reason != null) {
			Logger.info("Tool access denied by declared types: tool='" + tool.name() + "' types="
				+ tool.types() + " reason=" + reason, DeclaredTypeAccess.class);
		}
		return reason;
	}

	/**
	 * The declared types of the tool no read access is granted for.
	 * 
	 * <p>
	 * Empty when the tool may be used, i.e. when it declares no types, when one of its declared
	 * types is readable, or when none of its declared types exists.
	 * </p>
	 */
	public List<String> unreadableTypes(Tool tool) {
		List<String> declared = tool.types();
		if (declared == null || declared.isEmpty()) {
			// Nothing declared, nothing to decide here.
			return List.of();
		}

		List<String> unreadable = new ArrayList<>(declared.size());
		// Types before the first readable one are evaluated, so an early unknown type is reported
		// even when a later type permits the tool. E.g. declared [A, B, C], with A unreadable, B
		// unknown and C readable, returns empty but reports B.
		for (String name : declared) {
			Verdict verdict = _access.readAccess(name);
			if (verdict == Verdict.READABLE) {
				// One readable type is enough.
				return List.of();
			}
			if (verdict == Verdict.UNREADABLE) {
				unreadable.add(name);
			} else {
				// NO_SUCH_TYPE adds nothing to the list, so a tool whose declared types are all
				// unknown ends with an empty list and is permitted.
				report(tool, name);
			}
		}
		// Non-empty only if no type was readable and at least one existed without Read rights.
		// E.g. [A unreadable, B unknown] gives [A].
		return unreadable;
	}

	/**
	 * The refusal message, or {@code null} if the tool may be used.
	 */
	private String decide(Tool tool) {
		// Only called with a tool whose result is non-empty reaching refusal, so quoted always
		// gets at least one name on this path.
		List<String> unreadable = unreadableTypes(tool);
		return unreadable.isEmpty() ? null : refusal(tool, unreadable);
	}

	/**
	 * The reason handed to the model.
	 * 
	 * <p>
	 * Worded to tell a missing right apart from missing data.
	 * </p>
	 */
	private static String refusal(Tool tool, List<String> unreadable) {
		// Chooses singular or plural wording: [X] gives "that type", while [X, Y] gives "any of
		// them" and "one of those types".
		boolean one = unreadable.size() == 1;
		return "Permission denied: tool '" + tool.name() + "' works on " + quoted(unreadable)
			+ ", and you have no read access to "
			+ (one ? "that type" : "any of them")
			+ ". This is a model access right rather than a tool permission: an administrator"
			+ " would have to grant Read on "
			+ (one ? "that type" : "one of those types")
			+ " to a role this account holds. Do not retry, and do not report this as 'there is no such data'"
			+ " - the data may well exist.";
	}

	private static void report(Tool tool, String name) {
		// Set.add returns false for a name that is already present, so each unknown type is logged
		// at most once, even across different tools and threads.
		if (UNRESOLVED_REPORTED.add(name)) {
			Logger.warn("Tool '" + tool.name() + "' declares the type '" + name
				+ "', which this application's model does not have. The declaration is ignored; what the tool may"
				+ " touch is decided per object, as for a tool that declares nothing.",
				DeclaredTypeAccess.class);
		}
	}

	/**
	 * The quoted names, joined by commas and a final {@code and}.
	 */
	public static String namedTypes(Collection<String> names) {
		// Copies into a list so that quoted can index the elements.
		return quoted(new ArrayList<>(names));
	}

	private static String quoted(List<String> names) {
		List<String> quoted = new ArrayList<>(names.size());
		for (String name : names) {
			quoted.add("'" + name + "'");
		}
		// A single name gets no "and". E.g. [a, b, c] becomes 'a', 'b' and 'c'. An empty list is
		// not allowed: subList(0, -1) would throw.
		if (quoted.size() == 1) {
			return quoted.get(0);
		}
		return String.join(", ", quoted.subList(0, quoted.size() - 1)) + " and "
			+ quoted.get(quoted.size() - 1);
	}

	/**
	 * Reads the rights from the given {@link ModelSecurity}.
	 * 
	 * <p>
	 * The readable types are fetched on first use and kept for the lifetime of the returned
	 * access.
	 * </p>
	 */
	private static TypeReadAccess modelRights(ModelSecurity modelSecurity) {
		return new TypeReadAccess() {

			// Null until the first type that resolves needs a check. It is then filled once and
			// never refreshed, so rights granted later are not seen by this access.
			private Set<TLClass> _readable;

			@Override
			public Verdict readAccess(String qualifiedTypeName) {
				TLClass type = resolve(qualifiedTypeName);
				if (type == null) {
					return Verdict.NO_SUCH_TYPE;
				}
				return isReadable(type) ? Verdict.READABLE : Verdict.UNREADABLE;
			}

			private boolean isReadable(TLClass type) {
				// resolve runs before this, so an unknown type never causes the readable set to be
				// loaded.
				if (_readable == null) {
					_readable = modelSecurity.accessibleTypes(SimpleBoundCommandGroup.READ);
				}
				if (_readable.contains(type)) {
					return true;
				}
				// A type also counts as readable if one of its concrete specialisations is.
				for (TLClass specialization : TLModelUtil.getConcreteReflexiveTransitiveSpecializations(type)) {
					if (_readable.contains(specialization)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	private static TLClass resolve(String qualifiedTypeName) {
		try {
			TLType type = TLModelUtil.findType(qualifiedTypeName);
			// A name that resolves to a type other than a TLClass is treated as NO_SUCH_TYPE, the
			// same as a missing one.
			return type instanceof TLClass result ? result : null;
		} catch (RuntimeException ex) {
			// Any RuntimeException during lookup also counts as no such type, so it never reaches
			// the caller.
			return null;
		}
	}

}
