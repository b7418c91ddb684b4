/*
 * Renders the model as indented text for a language model: a "module" line per module, two-space
 * lines for its enumerations and classes, and four-space lines for classifiers and local parts.
 * generate picks and orders the modules and types, writeClass formats a class with its parts, and
 * comment ends every line, adding the cleaned tooltip as a trailing note when there is one.
 * Modules that isFrameworkModule accepts get structure only, with no descriptions.
 */
package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.ModelKind;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLModel;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.annotate.TLModuleDisplayGroup;
import com.cyrarix.model.resources.TLTypePartResourceProvider;
import com.cyrarix.model.util.TLModelNamingConvention;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.model.visit.LabelVisitor;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;
import com.cyrarix.util.Resources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes a compact outline of the model: modules, their types, and the parts of each type with
 * target type, multiplicity and markers, and the descriptions of the application's model elements
 * as <code>// ...</code> comments.
 */
public final class ModelDigestGenerator {

	/**
	 * Only static methods; there are no instances.
	 */
	private ModelDigestGenerator() {
	}

	/**
	 * The outline of the model, or <code>""</code> when there is nothing to list.
	 *
	 * @param includeFramework
	 *        Whether the framework's modules are listed too (structure only).
	 * @param security
	 *        Only the classes that it lets the user read are listed.
	 * @param locale
	 *        The language of the descriptions.
	 */
	public static String generate(TLModel model, boolean includeFramework, ModelSecurity security, Locale locale) {
		Resources resources = Resources.getInstance(locale);
		// The classes the user may read; this gates classes only, so enumerations are listed
		// whatever the security says.
		Set<TLClass> readable = security.accessibleTypes(SimpleBoundCommandGroup.READ);
		StringBuilder out = new StringBuilder();
		List<TLModule> modules = new ArrayList<>(model.getModules());
		// Sorting by name keeps the output the same for the same model, whatever order getModules
		// returns.
		modules.sort(Comparator.comparing(TLModule::getName));
		for (TLModule module : modules) {
			boolean framework = isFrameworkModule(module);
			if (framework && !includeFramework) {
				continue;
			}
			// Keeps every enumeration, and keeps a class only when it is no association and is in
			// readable; the result is sorted by name.
			List<TLType> types = module.getTypes().stream()
				.filter(type -> type instanceof TLEnumeration
					|| (type instanceof TLClass cls && type.getModelKind() != ModelKind.ASSOCIATION && readable.contains(cls)))
				.sorted(Comparator.comparing(TLType::getName))
				.collect(Collectors.toList());
			// A module with nothing left after filtering gets no header, so it does not show up
			// even by name.
			if (types.isEmpty()) {
				continue;
			}
			// A blank line separates modules; the first module gets none because out is still
			// empty then.
			if (out.length() > 0) {
				out.append('\n');
			}
			out.append("module ").append(module.getName());
			// A framework module passes null, so comment only ends the header line.
			comment(out, framework ? null : resources.getString(LabelVisitor.getModuleResourceKey(module).tooltip(), null));
			for (TLType type : types) {
				String description =
					framework ? null : resources.getString(TLModelNamingConvention.getTypeLabelKey(type).tooltip(), null);
				if (type instanceof TLEnumeration enumeration) {
					out.append("  enum ").append(type.getName());
					comment(out, description);
					for (TLClassifier classifier : enumeration.getClassifiers()) {
						out.append("    ").append(classifier.getName());
						comment(out, framework ? null : tooltip(resources, TLModelNamingConvention.resourceKey(classifier)));
					}
				} else {
					// Whatever else passed the filter is a readable class.
					writeClass(out, (TLClass) type, description, framework, resources);
				}
			}
		}
		// Empty when no module kept a type.
		return out.toString();
	}

	private static void writeClass(StringBuilder out, TLClass type, String description, boolean framework,
			Resources resources) {
		// Writes e.g. "  abstract class Name extends A, B", with the generalizations by qualified
		// name in their given order.
		out.append("  ").append(type.isAbstract() ? "abstract class " : "class ").append(type.getName());
		if (!type.getGeneralizations().isEmpty()) {
			out.append(" extends ").append(type.getGeneralizations().stream()
				.map(TLModelUtil::qualifiedName).collect(Collectors.joining(", ")));
		}
		comment(out, description);
		// Only the class's own parts; inherited parts are left to the generalizations named in the
		// extends clause.
		List<TLStructuredTypePart> parts = new ArrayList<>(type.getLocalParts());
		for (TLStructuredTypePart part : parts) {
			// A part with no type prints as "?". The markers follow in a fixed order: a multiple,
			// ordered, mandatory part "items" of type T gives "    items: T[*] ordered mandatory".
			out.append("    ").append(part.getName()).append(": ")
				.append(part.getType() == null ? "?" : TLModelUtil.qualifiedName(part.getType()));
			if (part.isMultiple()) {
				out.append(part.isOrdered() ? "[*] ordered" : "[*]");
			}
			if (part.isMandatory()) {
				out.append(" mandatory");
			}
			if (part instanceof TLReference reference && reference.isComposite()) {
				out.append(" composite");
			}
			if (part.isDerived()) {
				out.append(" derived");
			}
			// Parts of framework classes get no description.
			comment(out, framework ? null : tooltip(resources, TLTypePartResourceProvider.labelKey(part)));
		}
	}

	private static String tooltip(Resources resources, ResKey key) {
		// A null key means the element has no resource key, and then there is no description.
		return key == null ? null : resources.getString(key.tooltip(), null);
	}

	/**
	 * Every call ends exactly one output line; null or blank text adds no note.
	 */
	private static void comment(StringBuilder out, String description) {
		if (description != null && !description.isBlank()) {
			// Runs of whitespace, line breaks included, collapse to one space so a note stays on
			// its line: " Name of\n  the person " becomes "  // Name of the person".
			out.append("  // ").append(description.strip().replaceAll("\\s+", " "));
		}
		out.append('\n');
	}

	/** Same test as the model browser's: the display group or the name starts the framework's way. */
	private static boolean isFrameworkModule(TLModule module) {
		TLModuleDisplayGroup displayGroup = module.getAnnotation(TLModuleDisplayGroup.class);
		// A display group starting with "tl" marks the module as framework; otherwise the name
		// decides, so a module named "tlx" without such a group is not framework.
		if (displayGroup != null && displayGroup.getValue() != null && displayGroup.getValue().startsWith("tl")) {
			return true;
		}
		return module.getName().startsWith("tl.") || module.getName().startsWith("tl5.");
	}
}
