package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.ModelKind;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLModel;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.annotate.TLI18NKey;
import com.cyrarix.model.annotate.TLModuleDisplayGroup;
import com.cyrarix.model.config.annotation.UnorderedEnum;
import com.cyrarix.model.resources.TLTypePartResourceProvider;
import com.cyrarix.model.util.TLModelNamingConvention;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.model.visit.LabelVisitor;
import com.cyrarix.tl.ai.core.agent.environment.RunEnvironment;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.ToolResults;
import com.cyrarix.tl.ai.core.tools.model.messages.ClassifierInfo;
import com.cyrarix.tl.ai.core.tools.model.messages.EnumerationResponse;
import com.cyrarix.tl.ai.core.tools.model.messages.ModuleInfo;
import com.cyrarix.tl.ai.core.tools.model.messages.ModuleListResponse;
import com.cyrarix.tl.ai.core.tools.model.messages.TypeInfo;
import com.cyrarix.tl.ai.core.tools.model.messages.TypeListResponse;
import com.cyrarix.tl.ai.core.tools.model.messages.TypePartInfo;
import com.cyrarix.tl.ai.core.tools.model.messages.TypePartListResponse;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.util.Resources;
import com.cyrarix.util.model.ModelService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Tool for browsing models and model elements.
 * 
 * <p>
 * This tool provides read-only access to model modules, types, and enumeration classifiers within a
 * TopLogic application.
 * </p>
 */
public class ModelBrowserTool {

	/**
	 * Create a {@link ModelBrowserTool}.
	 */
	public ModelBrowserTool() {
		// Nothing to do.
	}

	/**
	 * Create a {@link ModelBrowserTool}.
	 */
	@CalledByReflection
	public ModelBrowserTool(InstantiationContext context, Config config) {
		// Nothing to do.
	}

	/**
	 * List all modules in the TopLogic application with descriptions.
	 * 
	 * <p>
	 * When {@code includeFramework} is {@code false} (default), only application-specific modules
	 * are returned. Framework/platform modules (tl.*, tl5.*) are excluded unless explicitly
	 * requested.
	 * </p>
	 * 
	 * @param includeFramework
	 *        If {@code true}, include framework/platform modules. Default: {@code false}.
	 * @return The list of modules and their descriptions.
	 */
	@ToolMethod(
		description = "List modules in the TopLogic application model. By default, only application-specific modules are returned. Framework/platform modules (tl.*, tl5.*) are excluded unless includeFramework is set to true. Use includeFramework=true only when you need to discover framework base types for extending or referencing.",
		mode = ToolMode.READ,
		group = "model.read"
		)
	public String listModules(
		@P(value = "Set to true to include framework/platform modules (tl.*, tl5.*). Default: false (application modules only).")
		Boolean includeFramework) {
		// HashMap accepts null values, so an omitted argument is still recorded under its name.
		java.util.Map<String, Object> args = new java.util.HashMap<>();
		args.put("includeFramework", includeFramework);

		// ToolResults.invoke runs the logic and turns the structured response or any thrown
		// exception into the tool's string result, prefixing errors with the given text.
		return ToolResults.invoke(ModelBrowserTool.class, "listModules()", args, "Error listing modules: ", () -> doListModules(includeFramework));
	}

	/** Business logic for {@link #listModules(Boolean)}. */
	private ModuleListResponse doListModules(Boolean includeFramework) {
		// Get the application model
		TLModel model = ModelService.getApplicationModel();

		// Get all modules
		Collection<TLModule> modules = model.getModules();

		// Sort modules by name
		List<TLModule> sortedModules =
			modules.stream().sorted((m1, m2) -> m1.getName().compareTo(m2.getName())).collect(Collectors.toList());

		// Create structured response
		ModuleListResponse result = ModuleListResponse.create();

		// The resource lookup is fetched once and reused for every module in the loop.
		Resources resources = Resources.getInstance();
		for (TLModule module : sortedModules) {
			// Skip framework modules unless explicitly requested
			if (!Boolean.TRUE.equals(includeFramework) && isFrameworkModule(module)) {
				continue;
			}

			ModuleInfo moduleInfo = ModuleInfo.create();
			moduleInfo.setName(module.getName());

			// Count types (excluding associations)
			long typeCount = module.getTypes().stream().filter(t -> t.getModelKind() != ModelKind.ASSOCIATION).count();
			moduleInfo.setTypeCount(typeCount);

			// Get resolved label
			ResKey labelKey = LabelVisitor.getModuleResourceKey(module);
			// Passing null as the fallback makes a missing translation come back as null, so the
			// label is simply omitted instead of showing a key.
			String label = resources.getString(labelKey, null);
			if (label != null && !label.isEmpty()) {
				moduleInfo.setLabel(label);
			}

			// Get resolved description (tooltip)
			String description = resources.getString(labelKey.tooltip(), null);
			if (description != null && !description.isEmpty()) {
				moduleInfo.setDescription(description);
			}

			// Determine if this is a framework module
			boolean isFramework = isFrameworkModule(module);
			// With includeFramework false, framework modules were already skipped above, so this
			// flag can only be true when includeFramework is true.
			moduleInfo.setFrameworkModule(isFramework);

			result.addModule(moduleInfo);
		}

		// Return structured response
		return result;
	}

	/**
	 * List all types (classes, enumerations, datatypes) in a specific module.
	 * 
	 * @param moduleName
	 *        The name of the module to list types from (required)
	 * @return The list of types.
	 */
	@ToolMethod(
		description = "List all types (classes, enumerations, datatypes) in a specific module with inheritance information",
		mode = ToolMode.READ,
		group = "model.read"
		)
	public String listTypes(@P(value = "The name of the module to list types from") String moduleName) {
		java.util.Map<String, Object> args = new java.util.HashMap<>();
		args.put("moduleName", moduleName);

		// The IllegalArgumentExceptions thrown in doListTypes reach the caller through this
		// wrapper, prefixed with the error text.
		return ToolResults.invoke(ModelBrowserTool.class, "listTypes()", args, "Error listing types: ", () -> doListTypes(moduleName));
	}

	/** Business logic for {@link #listTypes(String)}. */
	private TypeListResponse doListTypes(String moduleName) {
		if (moduleName == null || moduleName.isEmpty()) {
			throw new IllegalArgumentException("Module name is required");
		}

		// Get the application model
		TLModel model = ModelService.getApplicationModel();

		// Get the module
		TLModule module = model.getModule(moduleName);
		// getModule returns null for an unknown name; failing here gives a message naming the
		// module instead of a later NullPointerException.
		if (module == null) {
			throw new IllegalArgumentException("Module not found: " + moduleName);
		}

		// Get all types in the module
		Collection<TLType> types = module.getTypes();

		// Filter out associations and sort types by name
		List<TLType> sortedTypes = types.stream()
			.filter(t -> t.getModelKind() != ModelKind.ASSOCIATION)
			.sorted((t1, t2) -> t1.getName().compareTo(t2.getName()))
			.collect(Collectors.toList());

		// Create structured response
		TypeListResponse result = TypeListResponse.create();

		Resources resources = Resources.getInstance();
		for (TLType type : sortedTypes) {
			TypeInfo typeInfo = TypeInfo.create();
			typeInfo.setName(type.getName());
			typeInfo.setQualifiedName(TLModelUtil.qualifiedName(type));

			// Get metaType from ModelKind
			ModelKind modelKind = type.getModelKind();
			// The kind is reported as the lowercase name of the ModelKind constant, so ASSOCIATION
			// would appear as "association".
			typeInfo.setMetaType(modelKind.name().toLowerCase());

			// Add enumeration classifier count or structured type part count (for lists)
			if (type instanceof TLEnumeration) {
				TLEnumeration enumType = (TLEnumeration) type;
				typeInfo.setClassifierCount(enumType.getClassifiers().size());
			} else if (type instanceof TLStructuredType) {
				TLStructuredType structuredType = (TLStructuredType) type;
				// Only parts declared on the type itself are counted; inherited parts are
				// reachable through listTypeParts with includeInherited.
				typeInfo.setPartCount(structuredType.getLocalParts().size());
			}

			// Add generalizations, specializations, and modifiers (for TLClass)
			if (type instanceof TLClass) {
				TLClass tlClass = (TLClass) type;

				// Get generalizations (parent classes)
				for (TLClass gen : tlClass.getGeneralizations()) {
					// Generalizations and specializations are written as qualified names so they
					// can be passed back to other tools without ambiguity across modules.
					typeInfo.addGeneralization(TLModelUtil.qualifiedName(gen));
				}

				// Get specializations (child classes)
				for (TLClass spec : tlClass.getSpecializations()) {
					typeInfo.addSpecialization(TLModelUtil.qualifiedName(spec));
				}

				typeInfo.setAbstract(tlClass.isAbstract());
				typeInfo.setFinal(tlClass.isFinal());
			}

			// Get resolved label
			ResKey labelKey = TLModelNamingConvention.getTypeLabelKey(type);
			String label = resources.getString(labelKey, null);
			if (label != null && !label.isEmpty()) {
				typeInfo.setLabel(label);
			}

			// Get resolved description (tooltip)
			String description = resources.getString(labelKey.tooltip(), null);
			if (description != null && !description.isEmpty()) {
				typeInfo.setDescription(description);
			}

			result.addType(typeInfo);
		}

		// Return structured response
		return result;
	}

	/**
	 * List all parts (properties and references) of a specific type.
	 * 
	 * @param moduleName
	 *        The name of the module containing the type
	 * @param typeName
	 *        The name of the type
	 * @param includeInherited
	 *        Whether to include inherited parts from supertypes (default: false)
	 * @return The list of type parts.
	 */
	@ToolMethod(
		description = "List all parts (properties and references) of a specific type with multiplicity and constraints. Set {@code includeInherited=true} to include inherited parts from supertypes.",
		mode = ToolMode.READ,
		group = "model.read"
		)
	public String listTypeParts(
		@P(value = "The module containing the type") String moduleName,
		@P(value = "The name of the type") String typeName,
		@P(value = "Whether to include inherited parts from supertypes (default: false)") Boolean includeInherited) {
		java.util.Map<String, Object> args = new java.util.HashMap<>();
		args.put("moduleName", moduleName);
		args.put("typeName", typeName);
		args.put("includeInherited", includeInherited);

		// Validation errors in doListTypeParts, such as an unknown module or type, surface through
		// this wrapper as error text.
		return ToolResults.invoke(ModelBrowserTool.class, "listTypeParts()", args, "Error listing type parts: ", () -> doListTypeParts(moduleName, typeName, includeInherited));
	}

	/** Business logic for {@link #listTypeParts(String, String, Boolean)}. */
	private TypePartListResponse doListTypeParts(String moduleName, String typeName, Boolean includeInherited) {
		// Validate inputs
		if (moduleName == null || moduleName.isEmpty()) {
			throw new IllegalArgumentException("Module name is required");
		}
		if (typeName == null || typeName.isEmpty()) {
			throw new IllegalArgumentException("Type name is required");
		}

		// Get the application model
		TLModel model = ModelService.getApplicationModel();

		// Get the module
		TLModule module = model.getModule(moduleName);
		if (module == null) {
			throw new IllegalArgumentException("Module not found: " + moduleName);
		}

		// Get the type
		TLType type = module.getType(typeName);
		// The type is looked up by its local name inside the module only; a qualified name passed
		// as typeName will not be found.
		if (type == null) {
			throw new IllegalArgumentException("Type not found: " + typeName + " in module " + moduleName);
		}

		// Check that it's not an enumeration - guide user to listClassifiers
		if (type instanceof TLEnumeration) {
			throw new IllegalArgumentException(
				"Type " + typeName + " is an enumeration. Use listClassifiers() to retrieve its classifiers.");
		}

		// Check that it's a structured type
		if (!(type instanceof TLStructuredType)) {
			throw new IllegalArgumentException(
				"Type " + typeName + " is not a structured type and does not have parts");
		}

		TLStructuredType structuredType = (TLStructuredType) type;

		// Get parts (with or without inherited)
		boolean includeInheritedParts = (includeInherited != null && includeInherited);
		Collection<? extends TLStructuredTypePart> parts =
			includeInheritedParts ? structuredType.getAllParts() : structuredType.getLocalParts();

		// Sort parts by name
		List<? extends TLStructuredTypePart> sortedParts =
			parts.stream().sorted((p1, p2) -> p1.getName().compareTo(p2.getName())).collect(Collectors.toList());

		// Create structured response
		TypePartListResponse result = TypePartListResponse.create();

		Resources resources = Resources.getInstance();
		for (TLStructuredTypePart part : sortedParts) {
			TypePartInfo partInfo = TypePartInfo.create();
			partInfo.setName(part.getName());

			// Get kind from ModelKind
			ModelKind partKind = part.getModelKind();
			partInfo.setKind(partKind.name().toLowerCase());

			// Determine which type this part is defined in
			TLStructuredType owner = part.getOwner();
			partInfo.setDefinedIn(TLModelUtil.qualifiedName(owner));

			// Check if part is inherited
			partInfo.setInherited(!owner.equals(structuredType));

			// Get the type of the part
			TLType partType = part.getType();
			// A part without a type leaves the type field unset rather than failing the whole
			// listing.
			if (partType != null) {
				partInfo.setType(TLModelUtil.qualifiedName(partType));
			}

			// Get multiplicity and constraints
			partInfo.setMandatory(part.isMandatory());
			partInfo.setMultiple(part.isMultiple());
			partInfo.setOrdered(part.isOrdered());
			partInfo.setBag(part.isBag());

			// Get modifiers
			partInfo.setAbstract(part.isAbstract());
			partInfo.setDerived(part.isDerived());
			partInfo.setOverride(part.isOverride());

			// Get resolved label
			ResKey labelKey = TLTypePartResourceProvider.labelKey(part);
			String label = resources.getString(labelKey, null);
			if (label != null && !label.isEmpty()) {
				partInfo.setLabel(label);
			}

			// Get resolved description (tooltip)
			String description = resources.getString(labelKey.tooltip(), null);
			if (description != null && !description.isEmpty()) {
				partInfo.setDescription(description);
			}

			result.addPart(partInfo);
		}

		// Return structured response
		return result;
	}

	/**
	 * List all classifiers in a TopLogic enumeration with their annotations and metadata.
	 * 
	 * <p>
	 * Returns detailed information about an enumeration type including its classifiers, their
	 * default status, sort order, and custom I18N keys.
	 * </p>
	 * 
	 * @param moduleName
	 *        The name of the module containing the enumeration
	 * @param enumName
	 *        The name of the enumeration to query
	 * @return Enumeration metadata and classifiers.
	 */
	@ToolMethod(
		description = "List all classifiers in a TopLogic enumeration with annotations",
		mode = ToolMode.READ,
		group = "model.read"
		)
	public String listClassifiers(
		@P(value = "The name of the module containing the enumeration") String moduleName,
		@P(value = "The name of the enumeration type") String enumName) {

		java.util.Map<String, Object> args = new java.util.HashMap<>();
		args.put("moduleName", moduleName);
		args.put("enumName", enumName);

		// The IllegalArgumentExceptions thrown in doListClassifiers, such as a non-enumeration
		// type, are reported through this wrapper.
		return ToolResults.invoke(ModelBrowserTool.class, "listClassifiers()", args, "Error listing classifiers: ",
				() -> doListClassifiers(moduleName, enumName));
	}

	/** Business logic for {@link #listClassifiers(String, String)}. */
	private EnumerationResponse doListClassifiers(String moduleName, String enumName) {

		// Unlike the other tools, this one trims the names before the emptiness check, so a name
		// of blanks only is rejected here rather than failing the module lookup.
		if (moduleName == null || moduleName.trim().isEmpty()) {
			throw new IllegalArgumentException("Module name is required");
		}
		if (enumName == null || enumName.trim().isEmpty()) {
			throw new IllegalArgumentException("Enumeration name is required");
		}

		TLModel model = ModelService.getApplicationModel();
		TLModule module = model.getModule(moduleName);

		if (module == null) {
			throw new IllegalArgumentException("Module not found: " + moduleName);
		}

		TLType type = module.getType(enumName);
		if (type == null) {
			throw new IllegalArgumentException("Type not found: " + enumName + " in module " + moduleName);
		}

		if (!(type instanceof TLEnumeration)) {
			throw new IllegalArgumentException("Type " + enumName + " is not an enumeration (it's a "
				+ type.getModelKind() + ")");
		}

		TLEnumeration enumeration = (TLEnumeration) type;
		EnumerationResponse result = EnumerationResponse.create();

		// Get resolved metadata
		Resources resources = Resources.getInstance();

		result.setEnumeration(TLModelUtil.qualifiedName(enumeration));
		result.setModule(moduleName);
		// The response echoes the names as the caller passed them, while the enumeration field
		// carries the qualified name built from the model.
		result.setName(enumName);
		result.setClassifierCount(enumeration.getClassifiers().size());

		// Check for UnorderedEnum annotation
		UnorderedEnum unorderedAnnotation = enumeration.getAnnotation(UnorderedEnum.class);
		// Only the presence of the annotation matters; none of its values are read.
		result.setUnordered(unorderedAnnotation != null);

		// Get resolved label/description for the enumeration
		ResKey enumResourceKey = TLModelNamingConvention.getTypeLabelKey(enumeration);
		String enumLabel = resources.getString(enumResourceKey, null);
		if (enumLabel != null && !enumLabel.isEmpty()) {
			result.setLabel(enumLabel);
		}
		String enumDescription = resources.getString(enumResourceKey.tooltip(), null);
		if (enumDescription != null && !enumDescription.isEmpty()) {
			result.setDescription(enumDescription);
		}

		// Build classifier data
		for (TLClassifier classifier : enumeration.getClassifiers()) {
			ClassifierInfo classifierInfo = ClassifierInfo.create();
			classifierInfo.setName(classifier.getName());
			classifierInfo.setDefault(classifier.isDefault());
			classifierInfo.setIndex(classifier.getIndex());

			// Check for custom I18NKey annotation
			TLI18NKey i18nKey = classifier.getAnnotation(TLI18NKey.class);
			// A custom key is reported only when the annotation exists and holds a value;
			// otherwise the field stays unset.
			if (i18nKey != null && i18nKey.getValue() != null) {
				classifierInfo.setCustomI18NKey(i18nKey.getValue().toString());
			}

			// Get resolved label/description for the classifier
			ResKey classifierResourceKey = TLModelNamingConvention.resourceKey(classifier);
			String classifierLabel = resources.getString(classifierResourceKey, null);
			if (classifierLabel != null && !classifierLabel.isEmpty()) {
				classifierInfo.setLabel(classifierLabel);
			}
			String classifierDescription = resources.getString(classifierResourceKey.tooltip(), null);
			if (classifierDescription != null && !classifierDescription.isEmpty()) {
				classifierInfo.setDescription(classifierDescription);
			}

			result.addClassifier(classifierInfo);
		}

		return result;
	}

	/**
	 * Generate a compact structural overview of the entire application model.
	 *
	 * <p>
	 * This gives a full picture of the model in a single call, replacing multiple calls to
	 * {@code listModules}, {@code listTypes}, and {@code listTypeParts}.
	 * </p>
	 */
	@ToolMethod(
		description =
			"Returns a compact structural overview of the entire application model in a single call: "
				+ "all application modules, their types (classes, interfaces, enums), and for each type "
				+ "its parts with target types, multiplicity, inheritance, and derived/composite/mandatory "
				+ "markers. Each application module, type, part and enum value that has a description "
				+ "(what it means in the business domain) carries it as a `// ...` comment, in the "
				+ "user's language; framework modules show structure only (use listTypes for a "
				+ "framework type's description). Only the types you may read are listed. Use this "
				+ "FIRST for any question about model structure \u2014 it replaces enumerating with "
				+ "listModules + listTypes + listTypeParts. Framework modules and runtime instance "
				+ "data are excluded; for annotations, instances, or usages use the dedicated tools.",
		mode = ToolMode.READ,
		group = "model.read"
	)
	public String outlineModel(
		@P(value = "Set to true to include framework/platform modules (tl.*, tl5.*). Default: false.")
		Boolean includeFramework,
		ToolExecutionContext context) {

		// This tool does not go through ToolResults.invoke. It catches every exception itself,
		// logs it and returns the message as plain text, so callers get a string instead of an
		// exception.
		try {
			TLModel model = ModelService.getApplicationModel();
			String overview =
				ModelDigestGenerator.generate(model, Boolean.TRUE.equals(includeFramework),
					ReadFilter.of(context).security(), RunEnvironment.runLocale());

			// An empty digest, for example a model with only framework modules while
			// includeFramework is off, is replaced by a readable message instead of an empty
			// answer.
			if (!overview.isEmpty()) {
				return overview;
			} else {
				return "No application modules found in the model.";
			}

		} catch (Exception ex) {
			Logger.error("outlineModel() error: " + ex.getMessage(), ex, ModelBrowserTool.class);
			return "Error generating model overview: " + ex.getMessage();
		}
	}

	/**
	 * Determines if a module is a framework/platform module (tl.*, tl5.*). Framework modules
	 * provide the TopLogic platform's base types and are not returned by default.
	 * 
	 * <p>
	 * Detection is based on:
	 * <ol>
	 * <li>The {@link TLModuleDisplayGroup} annotation starting with "tl"</li>
	 * <li>The module name starting with "tl." or "tl5."</li>
	 * </ol>
	 * </p>
	 * 
	 * @param module
	 *        The module to check
	 * @return {@code true} if this is a framework module
	 */
	private boolean isFrameworkModule(TLModule module) {
		// Check the TLModuleDisplayGroup annotation
		TLModuleDisplayGroup displayGroup = module.getAnnotation(TLModuleDisplayGroup.class);
		if (displayGroup != null) {
			String groupValue = displayGroup.getValue();
			// Any display group that starts with "tl" counts as framework, so a group named "tlx"
			// or "tl" would be treated the same as "tl.core".
			if (groupValue != null && groupValue.startsWith("tl")) {
				return true;
			}
		}

		// Check module name as fallback
		String moduleName = module.getName();
		// This name check runs only when the annotation did not already decide. For example,
		// "tl.model" and "tl5.util" match, while a module named just "tl" or "tlapp.core" does
		// not.
		return moduleName.startsWith("tl.") || moduleName.startsWith("tl5.");
	}

	/**
	 * Configuration of the {@link ModelBrowserTool}.
	 */
	public interface Config extends PolymorphicConfiguration<ModelBrowserTool> {
		// No specific configuration needed currently.
	}

}
