package com.cyrarix.tl.ai.core.tools.model;

/**
 * The texts that tell a language model why an object id cannot be used.
 *
 * <p>
 * An id that names no object and an id of an object that the user may not read get the same text,
 * so that the answer does not reveal whether the object exists.
 * </p>
 */
public final class TidDiagnostics {

	/**
	 * Which hint about the types of ids the explanation adds.
	 */
	public enum Types {
		/** No hint. */
		NONE,

		/** Says that the part before the colon names no type of objects. */
		UNKNOWN_TYPE;
	}

	private TidDiagnostics() {
	}

	/**
	 * Why the id cannot be used, as a sentence for the language model.
	 */
	public static String explain(String id, Types types) {
		if (id == null || id.isBlank()) {
			return "No object id was given. Pass the id of the object, 'TypeName:id', as a tool answer printed it.";
		}
		String text;
		if (!wellFormed(id.strip())) {
			text = "'" + id + "' is no object id. An id has the form 'TypeName:id', e.g. 'Person:42', exactly as a"
				+ " tool answer printed it in [id:...].";
		} else {
			text = "No object with the id '" + id.strip() + "' is available to you. Use an id exactly as a tool"
				+ " answer printed it, or look the object up with query.";
		}
		if (types == Types.UNKNOWN_TYPE) {
			text += " There are no objects of the type '" + id.strip().substring(0, id.strip().lastIndexOf(':'))
				+ "': the part before the colon is the type as the tool answer printed it, not a label.";
		}
		return text;
	}

	/**
	 * Whether the id has the form <code>Table:number</code>.
	 */
	static boolean wellFormed(String id) {
		int colon = id.lastIndexOf(':');
		if (colon <= 0 || colon == id.length() - 1) {
			return false;
		}
		for (int n = colon + 1; n < id.length(); n++) {
			if (!Character.isDigit(id.charAt(n))) {
				return false;
			}
		}
		return true;
	}
}
