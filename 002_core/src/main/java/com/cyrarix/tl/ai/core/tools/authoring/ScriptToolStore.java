/*
 * Creates, reads, updates and deletes TL-Script tool definitions inside one named entry of a
 * ToolRegistryService.Config's tool factories. Every public call first reaches that entry's tool
 * map through factoryTools. factoryTools adds an empty ScriptToolFactory entry when the name is
 * missing, and fails when the entry holds another kind of factory. Writes go through buildConfig,
 * which parses the body, resolves parameter types, applies mode and concurrency flag, and then
 * test-compiles the tool in a throwaway factory. A new or changed tool is therefore put into the
 * map only after all checks pass, and invalid input surfaces as IllegalArgumentException with an
 * author-facing message.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.html.i18n.DefaultHtmlResKey;
import com.cyrarix.html.i18n.HtmlResKey;
import com.cyrarix.model.search.configured.ScriptParameter;
import com.cyrarix.model.search.expr.config.ExprFormat;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.util.TLModelPartRef;
import com.cyrarix.tl.ai.core.tools.registry.ScriptToolFactory;
import com.cyrarix.tl.ai.core.tools.registry.ToolDescriptions;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.registry.ToolFactory;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Authoring store for TL-Script tools.
 *
 * <p>
 * Creates, edits and deletes whole script tools in the {@code tools} map of a designated
 * {@link ScriptToolFactory} (default {@code "custom"}) registered under
 * {@code Config#getToolFactories()}.
 * </p>
 */
public class ScriptToolStore {

	/** Default {@code toolFactories} key authored script tools are added under. */
	public static final String DEFAULT_FACTORY = "custom";

	/**
	 * Registry configuration whose tool-factory map every operation reads and writes; the store
	 * holds no tools of its own.
	 */
	private final ToolRegistryService.Config<?> _config;

	/**
	 * Key into the registry's tool-factory map, also used as the name of an entry created on
	 * demand by factoryTools.
	 */
	private final String _factoryName;

	/** One parameter of a script tool, as supplied by the builder. */
	public record ParamSpec(String name, String type, String description, boolean mandatory,
			boolean multiple, String defaultValue) {
	}

	/** A store backed by the application's tool registry config and the default factory. */
	public ScriptToolStore(ToolRegistryService.Config<?> config) {
		// Delegates with DEFAULT_FACTORY, so tools land under the "custom" factory key.
		this(config, DEFAULT_FACTORY);
	}

	/** A store backed by the given tool registry config and the designated named factory. */
	public ScriptToolStore(ToolRegistryService.Config<?> config, String factoryName) {
		_config = config;
		_factoryName = factoryName;
	}

	/**
	 * Creates a new script tool.
	 *
	 * @param name unique script tool name
	 * @param label human-readable label, may be {@code null}
	 * @param description what the tool does (for the model), may be {@code null}
	 * @param parameters declared parameters, may be empty or {@code null}
	 * @param implementation the TL-Script body, as text
	 * @param mode the access mode keyword, may be {@code null} for the default
	 *        ({@link ToolMode#DATA_WRITE})
	 * @param concurrencySafe whether concurrent executions are safe
	 * @throws IllegalArgumentException if {@code name} is blank, already exists, a parameter is
	 *         malformed, or the implementation is missing/does not parse/compile
	 */
	public void create(String name, String label, String description, List<ParamSpec> parameters,
			String implementation, String mode, boolean concurrencySafe) {
		// The name check runs before factoryTools, so a blank name fails before an empty factory
		// entry can be added to the registry config.
		requireName(name);
		Map<String, ScriptToolFactory.ScriptToolConfig> tools = factoryTools();
		// Duplicates are rejected rather than overwritten; replacing an existing tool goes through
		// update.
		if (tools.containsKey(name)) {
			throw new IllegalArgumentException("A script tool named '" + name + "' already exists.");
		}
		// buildConfig throws before put on any invalid field, so a failed create leaves the tool
		// map unchanged.
		tools.put(name, buildConfig(name, label, description, parameters, implementation, mode, concurrencySafe));
	}

	/** The script tool with the given name, or {@code null} if none exists. */
	public ScriptToolFactory.ScriptToolConfig get(String name) {
		// No name check here, and the lookup still goes through factoryTools, so even a read can
		// add an empty factory entry when none exists yet.
		return factoryTools().get(name);
	}

	/** All authored script tools. */
	public List<ScriptToolFactory.ScriptToolConfig> list() {
		// A new list over the map's values, so callers can add to or remove from it without
		// touching the stored tools.
		return new ArrayList<>(factoryTools().values());
	}

	/**
	 * Builds (without persisting) a {@link ScriptToolFactory.ScriptToolConfig} from raw fields, validating that the
	 * body parses, all parameter types resolve, and the whole tool compiles.
	 */
	private ScriptToolFactory.ScriptToolConfig buildConfig(String name, String label, String description,
			List<ParamSpec> parameters, String implementation, String mode, boolean concurrencySafe) {
		// Fresh config item; optional properties below are only set when a non-blank value is
		// given.
		ScriptToolFactory.ScriptToolConfig cfg = TypedConfiguration.newConfigItem(ScriptToolFactory.ScriptToolConfig.class);
		cfg.setName(name);
		// A blank label or description is treated like null and leaves the property unset instead
		// of storing empty text.
		if (label != null && !label.isBlank()) {
			cfg.setLabel(ResKey.text(label));
		}
		if (description != null && !description.isBlank()) {
			cfg.setDescription(new DefaultHtmlResKey(ResKey.text(description)));
		}
		// The body is parsed before parameters are built, so an empty or unparsable body is
		// reported first.
		cfg.setImplementation(parseScript(implementation));
		if (parameters != null) {
			for (ParamSpec spec : parameters) {
				// Parameters are added in the given order; the first malformed spec aborts the
				// whole build.
				cfg.getParameters().add(buildParam(spec));
			}
		}
		// Mode and concurrency flag are written through the config descriptor by property name
		// ("mode", "concurrency-safe") rather than through typed setters.
		cfg.update(cfg.descriptor().getProperty("mode"), parseMode(mode));
		cfg.update(cfg.descriptor().getProperty("concurrency-safe"), concurrencySafe);
		// The compile check runs last, on the fully assembled config, so it sees the declared
		// parameters together with the body.
		compileCheck(cfg);
		return cfg;
	}

	/** Builds one {@link ScriptParameter} from a spec, validating the type resolves. */
	private static ScriptParameter buildParam(ParamSpec spec) {
		if (spec.name() == null || spec.name().isBlank()) {
			throw new IllegalArgumentException("Each parameter needs a non-empty name.");
		}
		// The type name becomes a reference that is resolved immediately. For example
		// "tl.core:String" resolves, while an unknown name raises a RuntimeException that is
		// rethrown below with a hint about qualified names.
		TLModelPartRef typeRef = TLModelPartRef.ref(spec.type());
		try {
			typeRef.resolveType();
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("Parameter '" + spec.name() + "' has an unknown type '"
					+ spec.type() + "'. Use a qualified TL type such as tl.core:String.", ex);
		}
		ScriptParameter p = TypedConfiguration.newConfigItem(ScriptParameter.class);
		p.setName(spec.name());
		p.setType(typeRef);
		p.setMandatory(spec.mandatory());
		p.setMultiple(spec.multiple());
		if (spec.description() != null && !spec.description().isBlank()) {
			p.setDescription(new DefaultHtmlResKey(ResKey.text(spec.description())));
		}
		// A blank default counts as no default; otherwise the text is parsed as a TL-Script
		// expression through the same ExprFormat as the body.
		if (spec.defaultValue() != null && !spec.defaultValue().isBlank()) {
			try {
				p.setDefaultValue((Expr) ExprFormat.INSTANCE.getValue("defaultValue", spec.defaultValue()));
			} catch (ConfigurationException ex) {
				throw new IllegalArgumentException("Parameter '" + spec.name()
						+ "' has an invalid default expression: " + ex.getMessage(), ex);
			}
		}
		return p;
	}

	/** Parses the TL-Script body, surfacing syntax errors as {@link IllegalArgumentException}. */
	private static Expr parseScript(String body) {
		// Null or blank bodies are rejected before the parser is called.
		if (body == null || body.isBlank()) {
			throw new IllegalArgumentException("The TL-Script implementation must not be empty.");
		}
		try {
			// A ConfigurationException from the parser is rethrown as IllegalArgumentException
			// carrying the parser's message.
			return (Expr) ExprFormat.INSTANCE.getValue("implementation", body);
		} catch (ConfigurationException ex) {
			throw new IllegalArgumentException("The TL-Script body does not parse: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves the access-mode keyword to a {@link ToolMode}; a {@code null}/blank keyword defaults to
	 * {@link ToolMode#DATA_WRITE}.
	 */
	private static ToolMode parseMode(String mode) {
		// Null or blank yields DATA_WRITE, the default documented on create.
		if (mode == null || mode.isBlank()) {
			return ToolMode.DATA_WRITE;
		}
		try {
			// The keyword is trimmed and upper-cased before lookup, so " data_write " becomes
			// DATA_WRITE. Any other text lands in the catch, whose message lists every ToolMode
			// name.
			return ToolMode.valueOf(mode.trim().toUpperCase());
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Unknown tool mode '" + mode + "'. Expected one of "
					+ Arrays.stream(ToolMode.values()).map(Enum::name).collect(Collectors.joining(", "))
					+ ".", ex);
		}
	}

	/** Updates an existing script tool; omitted ({@code null}) fields keep their current value. */
	public void update(String name, String label, String description, List<ParamSpec> parameters, String implementation,
			String mode, Boolean concurrencySafe) {
		requireName(name);
		Map<String, ScriptToolFactory.ScriptToolConfig> tools = factoryTools();
		ScriptToolFactory.ScriptToolConfig existing = tools.get(name);
		// A missing tool is an error here instead of an implicit create; the message lists the
		// names that do exist.
		if (existing == null) {
			throw new IllegalArgumentException("No script tool named '" + name + "'. Existing: "
					+ tools.keySet() + ".");
		}
		// Each null argument is filled from the existing config, converted back into the text form
		// create accepts: label and descriptions via ToolDescriptions.englishPlainText, body and
		// defaults via ExprFormat.getSpecification, mode by enum name. The whole tool is then
		// rebuilt and revalidated. An empty parameter list clears the parameters, while null keeps
		// them.
		ScriptToolFactory.ScriptToolConfig merged = buildConfig(name,
				label != null ? label : labelOf(existing),
				description != null ? description : descriptionOf(existing),
				parameters != null ? parameters : specsOf(existing),
				implementation != null ? implementation : ExprFormat.INSTANCE.getSpecification(existing.getImplementation()),
				mode != null ? mode : existing.getMode().name(),
				concurrencySafe != null ? concurrencySafe.booleanValue() : existing.isConcurrencySafe());
		// Replaces the old entry under the same key only after the rebuild succeeded; a validation
		// failure keeps the old tool.
		tools.put(name, merged);
	}

	/**
	 * Deletes an authored script tool.
	 *
	 * @throws IllegalArgumentException if no script tool with that name exists
	 */
	public void delete(String name) {
		requireName(name);
		Map<String, ScriptToolFactory.ScriptToolConfig> tools = factoryTools();
		// A null result from remove means the name was absent, so nothing was removed and the map
		// is unchanged.
		if (tools.remove(name) == null) {
			throw new IllegalArgumentException("No script tool named '" + name + "'. Existing: "
					+ factoryTools().keySet() + ".");
		}
	}

	/** The declared parameters of a config, re-expressed as authoring {@link ParamSpec}s. */
	private static List<ParamSpec> specsOf(ScriptToolFactory.ScriptToolConfig cfg) {
		List<ParamSpec> specs = new ArrayList<>();
		for (ScriptParameter p : cfg.getParameters()) {
			// The default expression is turned back into source text so buildParam can parse it
			// again during update.
			String def = p.getDefaultValue() == null ? null
					: ExprFormat.INSTANCE.getSpecification(p.getDefaultValue());
			// The type is kept as its qualified name, which buildParam resolves again.
			specs.add(new ParamSpec(p.getName(), p.getType().qualifiedName(),
					descriptionText(p.getDescription()), p.isMandatory(), p.isMultiple(), def));
		}
		return specs;
	}

	private static String labelOf(ScriptToolFactory.ScriptToolConfig cfg) {
		return cfg.getLabel() == null ? null : ToolDescriptions.englishPlainText(cfg.getLabel());
	}

	private static String descriptionOf(ScriptToolFactory.ScriptToolConfig cfg) {
		return cfg.getDescription() == null ? null : ToolDescriptions.englishPlainText(cfg.getDescription());
	}

	private static String descriptionText(HtmlResKey key) {
		return key == null ? null : ToolDescriptions.englishPlainText(key);
	}

	/**
	 * Constructs the tool through a fresh {@link ScriptToolFactory} to surface compile errors at authoring time.
	 */
	private static void compileCheck(ScriptToolFactory.ScriptToolConfig cfg) {
		// Scratch factory config holding only this tool, so the compile check neither involves the
		// other authored tools nor registers anything.
		ScriptToolFactory.Config factoryConfig = TypedConfiguration.newConfigItem(ScriptToolFactory.Config.class);
		factoryConfig.getTools().put(cfg.getName(), cfg);
		try {
			// Any RuntimeException from constructing the factory with
			// SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY or from createTools is
			// reported as a compile error.
			new ScriptToolFactory(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, factoryConfig).createTools();
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("The TL-Script tool does not compile: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The designated factory's authored script-tool map, created (empty) on demand.
	 */
	private Map<String, ScriptToolFactory.ScriptToolConfig> factoryTools() {
		ToolRegistryService.ToolFactoryConfig factoryConfig = _config.getToolFactories().get(_factoryName);
		// A missing entry is created and put into the registry config, so even get or list on a
		// fresh store adds an empty factory under _factoryName.
		if (factoryConfig == null) {
			factoryConfig = TypedConfiguration.newConfigItem(ToolRegistryService.ToolFactoryConfig.class);
			factoryConfig.setName(_factoryName);
			factoryConfig.setImplementation(TypedConfiguration.newConfigItem(ScriptToolFactory.Config.class));
			_config.getToolFactories().put(_factoryName, factoryConfig);
		}
		PolymorphicConfiguration<? extends ToolFactory> impl = factoryConfig.getImplementation();
		// Callers put into and remove from the returned map directly, so their changes land in
		// this factory's config.
		if (impl instanceof ScriptToolFactory.Config scriptConfig) {
			return scriptConfig.getTools();
		}
		throw new IllegalStateException("The '" + _factoryName
				+ "' tool factory is not a ScriptToolFactory; cannot author TL-Script tools there.");
	}

	/**
	 * Shared guard for create, update and delete: null or blank names are rejected.
	 */
	private static void requireName(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("A script tool name is required.");
		}
	}
}
