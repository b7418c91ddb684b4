/*
 * Exposes script-tool administration as tool methods: three that change tools (create, update,
 * delete) and three read-only ones (get one, list a factory, list factories). Each call resolves
 * the factory name and takes a deep copy of the registry configuration from the source supplier. A
 * ScriptToolStore bound to that copy and factory then reads or changes it, and only the mutating
 * calls hand the changed copy to the persister. Results are JSON strings: successes come from ok
 * or a serialized data object, and exceptions raised inside the try blocks are turned into error
 * JSON by error, which also logs them. The supplier and persister are the only state, and both are
 * fixed at construction.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.model.search.configured.ScriptParameter;
import com.cyrarix.model.search.expr.config.ExprFormat;
import com.cyrarix.tl.ai.core.tools.authoring.messages.OperationResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolDetail;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolFactoryListResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolListResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolParamInfo;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolSummary;
import com.cyrarix.tl.ai.core.tools.registry.ScriptToolFactory;
import com.cyrarix.tl.ai.core.tools.registry.ToolDescriptions;
import com.cyrarix.tl.ai.core.tools.util.DataClassSerializer;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.registry.ToolFactory;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Administration tools for managing script tool definitions.
 *
 * <p>
 * These tools are intended to be called by an LLM (or a human) to create, update, delete,
 * and inspect script tools at runtime. Every mutating operation reads a copy of the current
 * {@link ToolRegistryService.Config}, applies a change through {@link ScriptToolStore},
 * and hands the updated config to the persister, which makes it active.
 * </p>
 *
 * <p>
 * The tools contribute to two groups:
 * </p>
 * <ul>
 *   <li>{@code agent.authoring} — authoring tools (create/update/delete).</li>
 *   <li>{@code agent.meta} — metadata tools (read/list/list-factories).</li>
 * </ul>
 */
public class ScriptToolAuthoringTool {

	/**
	 * Configuration for {@link ScriptToolAuthoringTool}.
	 */
	public interface Config extends PolymorphicConfiguration<ScriptToolAuthoringTool> {
	}

	/** Tool group of the authoring tools. */
	private static final String GROUP_AUTHORING = "agent.authoring";

	/** Tool group of the metadata tools. */
	private static final String GROUP_META = "agent.meta";

	/** Factory used when no factory name is given. */
	private static final String DEFAULT_FACTORY = "custom";

	/** Retrieves the ToolRegistryService configuration tree to mutate. */
	private final Supplier<ToolRegistryService.Config<?>> _source;

	/** Persists the mutated configuration (including activation). */
	private final Consumer<ToolRegistryService.Config<?>> _persister;

	/**
	 * Creates a {@link ScriptToolAuthoringTool} backed by the live running configuration.
	 */
	public ScriptToolAuthoringTool() {
		// Default wiring: the source reads the running application's service configuration, and
		// the persister writes the overlay file, reloads the configuration and restarts the
		// registry.
		this(ScriptToolAuthoringTool::liveConfig, ScriptToolConfigPersistence::persist);
	}

	/** Config-constructor used by the typed-configuration framework. */
	@CalledByReflection
	public ScriptToolAuthoringTool(InstantiationContext context, Config config) {
		// The config parameter is not read, so an instance built by the framework is wired exactly
		// like one built with the no-argument constructor.
		this();
	}

	/**
	 * Creates a {@link ScriptToolAuthoringTool} with explicit overrides.
	 *
	 * @param source supplies the ToolRegistryService configuration tree
	 * @param persister accepts the mutated configuration and makes it active
	 */
	public ScriptToolAuthoringTool(
			Supplier<ToolRegistryService.Config<?>> source,
			Consumer<ToolRegistryService.Config<?>> persister) {
		// Neither argument is checked; a null source or persister only fails when a tool method
		// first calls it, inside its try block, and is then reported as an error result.
		_source = source;
		_persister = persister;
	}

	// ── Tools ─────────────────────────────────────────────────────────────────

	/**
	 * Creates a new script tool and activates it immediately.
	 */
	@ToolMethod(
			group = GROUP_AUTHORING,
			marking = AnswerMarking.NONE,
			description = "Create a TL-Script tool (a tool whose body is a TL-Script expression). "
					+ "Persists to the named factory (default 'custom') and restarts the tool registry; "
					+ "the tool is immediately usable as {factory}.{name}.")
	public String createScriptTool(
			@P("Unique tool name; letters, digits, _ and -") String name,
			@P(value = "Human-readable label", required = false) String label,
			@P("Description telling the model when and how to call the tool") String description,
			@P(value = "Declared parameters. Each object has: name (string), type (qualified TL type, e.g. tl.core:String), description (string), mandatory (boolean). Optional fields: multiple (boolean, default false), defaultValue (TL-Script expression, default null).", required = false) List<ScriptToolStore.ParamSpec> parameters,
			@P("TL-Script body; parameters are bound as $name (e.g. \"Hello \" + $name)") String implementation,
			@P(value = "Tool mode: READ (only reads data, no side effects), USER_SCOPED (reads user-specific state), DATA_WRITE (modifies data, default), STRUCTURAL (changes system config, requires approval), EXTERNAL (calls a system outside this application, requires approval)", required = false) String mode,
			@P(value = "Whether the tool may run in parallel with other concurrency-safe tools (default true)", required = false) Boolean concurrencySafe,
			@P(value = "Factory name to group the tool under (default 'custom'); the tool is referenced as {factory}.{name}", required = false) String factory) {
		// Resolved outside the try block; it cannot throw, because trim is only reached for a
		// non-null value, and the resolved name is reused in the success message.
		String factoryName = resolveFactory(factory);
		try {
			// Working on a deep copy means that a store exception leaves the source's
			// configuration untouched; the persister sees the copy only after create returns
			// normally.
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolStore store = new ScriptToolStore(config, factoryName);
			store.create(name, label, description, parameters, implementation, mode,
					concurrencySafe == null || concurrencySafe);
			// If the persister throws, the caller gets an error result, but steps it finished
			// before throwing, such as writing the overlay file, are not undone here.
			_persister.accept(config);
			return ok("Script tool '" + factoryName + "." + name + "' created and activated.",
					"createScriptTool()");
		} catch (Exception ex) {
			// Any exception from copying, storing or persisting ends here; its message goes into
			// the returned error text, and the full exception is logged by error.
			return error("Failed to create script tool: " + ex.getMessage(), "createScriptTool()", ex);
		}
	}

	/**
	 * Updates an existing script tool and activates the change immediately.
	 *
	 * <p>
	 * Fields that are {@code null} are left unchanged.
	 * </p>
	 */
	@ToolMethod(
			group = GROUP_AUTHORING,
			marking = AnswerMarking.NONE,
			description = "Update an existing TL-Script tool. "
					+ "Omitted fields are left unchanged. Changes take effect immediately.")
	public String updateScriptTool(
			@P("Name of the tool to update") String name,
			@P(value = "New label (omit to leave unchanged)", required = false) String label,
			@P(value = "New description (omit to leave unchanged)", required = false) String description,
			@P(value = "Declared parameters. Each object has: name (string), type (qualified TL type, e.g. tl.core:String), description (string), mandatory (boolean). Optional fields: multiple (boolean, default false), defaultValue (TL-Script expression, default null).", required = false) List<ScriptToolStore.ParamSpec> parameters,
			@P(value = "New TL-Script body (omit to leave unchanged)", required = false) String implementation,
			@P(value = "New mode (omit to leave unchanged)", required = false) String mode,
			@P(value = "New concurrency-safe flag (omit to leave unchanged)", required = false) Boolean concurrencySafe,
			@P(value = "Factory name (default 'custom')", required = false) String factory) {
		String factoryName = resolveFactory(factory);
		try {
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolStore store = new ScriptToolStore(config, factoryName);
			// Unlike createScriptTool, the concurrency flag is passed through as is, null
			// included, so the store receives an omitted flag as null rather than as a default.
			store.update(name, label, description, parameters, implementation, mode, concurrencySafe);
			// Same copy-then-persist order as createScriptTool; if update throws, the persister is
			// never called.
			_persister.accept(config);
			return ok("Script tool '" + factoryName + "." + name + "' updated and activated.",
					"updateScriptTool()");
		} catch (Exception ex) {
			return error("Failed to update script tool: " + ex.getMessage(), "updateScriptTool()", ex);
		}
	}

	/**
	 * Deletes a script tool and persists the change immediately.
	 */
	@ToolMethod(
			group = GROUP_AUTHORING,
			marking = AnswerMarking.NONE,
			description = "Delete a TL-Script tool. Takes effect immediately.")
	public String deleteScriptTool(
			@P("Name of the tool to delete") String name,
			@P(value = "Factory name (default 'custom')", required = false) String factory) {
		String factoryName = resolveFactory(factory);
		try {
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolStore store = new ScriptToolStore(config, factoryName);
			// Whatever the store does with an unknown name decides the answer: an exception
			// becomes an error result, otherwise the copy is persisted and reported as deleted.
			store.delete(name);
			_persister.accept(config);
			return ok("Script tool '" + factoryName + "." + name + "' deleted.", "deleteScriptTool()");
		} catch (Exception ex) {
			return error("Failed to delete script tool: " + ex.getMessage(), "deleteScriptTool()", ex);
		}
	}

	/**
	 * Returns the full definition of a script tool as a JSON string.
	 *
	 * <p>
	 * The result includes the TL-Script implementation and all parameter details.
	 * </p>
	 */
	@ToolMethod(
			group = GROUP_META,
			mode = ToolMode.READ,
			description = "Get the full definition of a TL-Script tool")
	public String getScriptTool(
			@P("Tool name") String name,
			@P(value = "Factory name (default 'custom')", required = false) String factory) {
		String factoryName = resolveFactory(factory);
		// The name is set before the lookup, so the returned detail carries the requested name
		// whether or not the tool exists.
		ScriptToolDetail detail = ScriptToolDetail.create();
		detail.setName(name);
		try {
			// Reads also go through a copy, and nothing is persisted.
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolStore store = new ScriptToolStore(config, factoryName);
			ScriptToolFactory.ScriptToolConfig cfg = store.get(name);
			// A missing tool is not an error: the JSON has the exists flag set to false and only
			// the name filled in.
			if (cfg == null) {
				detail.setExists(false);
			} else {
				detail.setExists(true);
				// Null label, description and default-value fields become empty strings, so the
				// JSON carries no nulls for them; non-null texts are rendered as English plain
				// text.
				detail.setLabel(cfg.getLabel() == null ? ""
						: ToolDescriptions.englishPlainText(cfg.getLabel()));
				detail.setDescription(cfg.getDescription() == null ? ""
						: ToolDescriptions.englishPlainText(cfg.getDescription()));
				// The implementation expression is written back as text through ExprFormat, as is
				// each parameter's default value below.
				detail.setImplementation(ExprFormat.INSTANCE.getSpecification(cfg.getImplementation()));
				detail.setMode(cfg.getMode().name());
				detail.setConcurrencySafe(cfg.isConcurrencySafe());
				// Parameters keep the order of the tool configuration; each becomes one
				// ScriptToolParamInfo whose type is given as a qualified name.
				for (ScriptParameter p : cfg.getParameters()) {
					ScriptToolParamInfo info = ScriptToolParamInfo.create();
					info.setName(p.getName());
					info.setType(p.getType().qualifiedName());
					info.setDescription(p.getDescription() == null ? ""
							: ToolDescriptions.englishPlainText(p.getDescription()));
					info.setMandatory(p.isMandatory());
					info.setMultiple(p.isMultiple());
					info.setDefaultValue(p.getDefaultValue() == null ? ""
							: ExprFormat.INSTANCE.getSpecification(p.getDefaultValue()));
					detail.addParameter(info);
				}
			}
			// The detail is serialized with this class and the operation name, the same pair that
			// the error path would use.
			return DataClassSerializer.toJson(detail, ScriptToolAuthoringTool.class, "getScriptTool()");
		} catch (Exception ex) {
			return error("Failed to read script tool: " + ex.getMessage(), "getScriptTool()", ex);
		}
	}

	/**
	 * Lists all script tools in a given factory, returning a compact summary per tool.
	 */
	@ToolMethod(
			group = GROUP_META,
			mode = ToolMode.READ,
			description = "List all TL-Script tools in a factory. "
					+ "Tools are referenced as {factory}__{name} (double underscore); "
					+ "parse the factory prefix from any known tool name to call this correctly. "
					+ "If the factory is unknown, call listScriptToolFactories first.")
	public String listScriptTools(
			@P(value = "Factory name (default 'custom')", required = false) String factory) {
		String factoryName = resolveFactory(factory);
		try {
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolStore store = new ScriptToolStore(config, factoryName);
			ScriptToolListResult result = ScriptToolListResult.create();
			// Each summary carries only name, description and mode; parameters and implementation
			// are available only through getScriptTool.
			for (ScriptToolFactory.ScriptToolConfig cfg : store.list()) {
				ScriptToolSummary summary = ScriptToolSummary.create();
				summary.setName(cfg.getName());
				summary.setDescription(cfg.getDescription() == null ? ""
						: ToolDescriptions.englishPlainText(cfg.getDescription()));
				summary.setMode(cfg.getMode().name());
				result.addTool(summary);
			}
			return DataClassSerializer.toJson(result, ScriptToolAuthoringTool.class, "listScriptTools()");
		} catch (Exception ex) {
			return error("Failed to list script tools: " + ex.getMessage(), "listScriptTools()", ex);
		}
	}

	/**
	 * Returns all distinct factory names that contain at least one script tool.
	 */
	@ToolMethod(
			group = GROUP_META,
			mode = ToolMode.READ,
			marking = AnswerMarking.NONE,
			description = "Returns all distinct factory names that have registered TL-Script tools. "
					+ "Call this before listScriptTools when the factory name is unknown.")
	public String listScriptToolFactories() {
		try {
			ToolRegistryService.Config<?> config = copyOfSource();
			ScriptToolFactoryListResult result = ScriptToolFactoryListResult.create();
			// Scans every registered factory rather than a single one. A key is added only if its
			// implementation config is a ScriptToolFactory.Config with at least one tool, so empty
			// script factories and non-script factories are skipped.
			for (Map.Entry<String, ToolRegistryService.ToolFactoryConfig> entry
					: config.getToolFactories().entrySet()) {
				PolymorphicConfiguration<? extends ToolFactory> impl =
						entry.getValue().getImplementation();
				if (impl instanceof ScriptToolFactory.Config scriptConfig
						&& !scriptConfig.getTools().isEmpty()) {
					result.addFactoryName(entry.getKey());
				}
			}
			return DataClassSerializer.toJson(result, ScriptToolAuthoringTool.class,
					"listScriptToolFactories()");
		} catch (Exception ex) {
			return error("Failed to list script tool factories: " + ex.getMessage(),
					"listScriptToolFactories()", ex);
		}
	}

	// ── Helpers ───────────────────────────────────────────────────────────────

	/** Returns a deep copy of the current ToolRegistryService configuration. */
	private ToolRegistryService.Config<?> copyOfSource() {
		// The copy keeps all changes off the object the source returns, which with the default
		// source is the running application's service configuration.
		return TypedConfiguration.copy(_source.get());
	}

	/** Reads the live ToolRegistryService configuration from the running application. */
	private static ToolRegistryService.Config<?> liveConfig() {
		try {
			return (ToolRegistryService.Config<?>) ApplicationConfig.getInstance()
					.getServiceConfiguration(ToolRegistryService.class);
		} catch (ConfigurationException ex) {
			// Wraps the checked exception so the method fits a Supplier; inside the tool methods,
			// this RuntimeException is caught like any other failure.
			throw new RuntimeException("Failed to read ToolRegistryService configuration: " + ex.getMessage(),
					ex);
		}
	}

	/** Returns {@code factory} trimmed if non-blank, otherwise {@link #DEFAULT_FACTORY}. */
	private static String resolveFactory(String factory) {
		// Example: null, an empty string or spaces give custom, and " shop " gives shop.
		return (factory == null || factory.isBlank()) ? DEFAULT_FACTORY : factory.trim();
	}

	/**
	 * Builds the success JSON; the operation name is passed to the serializer along with this
	 * class.
	 */
	private static String ok(String message, String operation) {
		OperationResult result = OperationResult.create();
		result.setSuccess(true);
		result.setResultMessage(message);
		return DataClassSerializer.toJson(result, ScriptToolAuthoringTool.class, operation);
	}

	private static String error(String message, String operation, Exception ex) {
		// The log uses the exception's own message, while the returned JSON uses the caller's
		// message, which already contains it after a prefix.
		Logger.error(operation + " error: " + ex.getMessage(), ex, ScriptToolAuthoringTool.class);
		return DataClassSerializer.errorToJson(message, ScriptToolAuthoringTool.class, operation);
	}
}
