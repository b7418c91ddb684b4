package com.cyrarix.tl.ai.tool.api.registry;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Central service for managing tool registrations.
 *
 * <p>
 * The registry loads tool factories from typed configuration at startup. Each tool is
 * registered under a namespaced name following the pattern {@code <factory-name>__<tool-name>}.
 * </p>
 *
 * <p>
 * Tool names served to AI clients may only contain letters, digits, {@code _} and {@code -}.
 * By convention we use the format {@code provider__toolname}, which separates the tool
 * provider from the tool name with a double underscore ({@code __}).
 * </p>
 */
public class ToolRegistryService extends ConfiguredManagedClass<ToolRegistryService.Config<?>> {

	/**
	 * Typed configuration for {@link ToolRegistryService}.
	 */
	public interface Config<I extends ToolRegistryService> extends ConfiguredManagedClass.Config<I> {

		/** Property name of {@link #getToolFactories()}. */
		String TOOL_FACTORIES = "tool-factories";

		/**
		 * Tool factory configurations, indexed by simple name (e.g. {@code "beans"}).
		 *
		 * <p>
		 * The tool names of a factory are namespaced under the factory name. For example,
		 * a tool {@code "search"} created by the factory {@code "beans"} is registered
		 * as {@code "beans__search"}.
		 * </p>
		 */
		@Name(TOOL_FACTORIES)
		@Key("name")
		@EntryTag("factory")
		Map<String, ToolFactoryConfig> getToolFactories();
	}

	/**
	 * Configuration for a single {@link ToolFactory}.
	 */
	public interface ToolFactoryConfig extends NamedConfigMandatory {

		/**
		 * The factory implementation.
		 */
		PolymorphicConfiguration<? extends ToolFactory> getImplementation();

		/**
		 * @see #getImplementation()
		 */
		void setImplementation(PolymorphicConfiguration<? extends ToolFactory> implementation);
	}

	/**
	 * Singleton {@link Module} of this {@link ToolRegistryService}.
	 */
	public static final class Module extends TypedRuntimeModule<ToolRegistryService> {

		/**
		 * Singleton {@link ToolRegistryService.Module} instance.
		 */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<ToolRegistryService> getImplementation() {
			return ToolRegistryService.class;
		}
	}

	private final InstantiationContext _context;

	/** Registered tools, keyed by the qualified name that clients see ({@code factory__tool}). */
	private Map<String, Tool> _tools;

	/**
	 * Maps qualified tool names to config names.
	 * E.g. {@code "beans__searchBeans"} maps to {@code "beans.searchBeans"}.
	 */
	private Map<String, String> _configNames;

	/**
	 * Creates a new {@link ToolRegistryService} instance.
	 */
	public ToolRegistryService(InstantiationContext context, Config<?> config) {
		super(context, config);
		_context = context;
	}

	@Override
	protected void startUp() {
		super.startUp();

		// Both maps are rebuilt on every startup, so tools from an earlier run do not survive a
		// restart of the service.
		_tools = new HashMap<>();
		_configNames = new HashMap<>();

		Map<String, ToolFactoryConfig> factories = getConfig().getToolFactories();
		for (Map.Entry<String, ToolFactoryConfig> entry : factories.entrySet()) {
			String factoryName = entry.getKey();
			// Each factory is guarded separately. A failure only drops that factory's tools, and
			// the remaining factories still register.
			try {
				ToolFactoryConfig factoryConfig = entry.getValue();

				ToolFactory factory = _context.getInstance(factoryConfig.getImplementation());
				// A null factory is skipped with a warning rather than failing on createTools.
				if (factory == null) {
					Logger.warn("Failed to instantiate tool factory '" + factoryName
							+ "': Factory instance is null.", ToolRegistryService.class);
					continue;
				}

				List<Tool> tools = factory.createTools();
				for (Tool tool : tools) {
					String configName = factoryName + "." + tool.name();
					// Sanitizing can map different tool names to the same key. In factory "f", the
					// tools "x.y" and "x_y" both become "f__x_y", and the later one replaces the
					// earlier in both maps.
					String qualifiedName = toProviderName(configName);
					_tools.put(qualifiedName, tool);
					_configNames.put(qualifiedName, configName);
				}
			} catch (Exception ex) {
				Logger.error("Failed to initialize tool factory '" + factoryName + "': " + ex.getMessage(), ex, ToolRegistryService.class);
			}
		}
	}

	/**
	 * Returns the config name (dot-separated) for a qualified tool name.
	 *
	 * @param providerName The qualified name (e.g. {@code beans__searchBeans}).
	 * @return The config name (e.g. {@code beans.searchBeans}), or {@code null} if not registered.
	 */
	public String getConfigName(String providerName) {
		return _configNames.get(providerName);
	}

	/**
	 * Returns the tool with the given name, or {@code null} if not registered.
	 *
	 * <p>
	 * Accepts both the qualified name used by clients (e.g. {@code beans__searchBeans})
	 * and the config name (e.g. {@code beans.searchBeans}).
	 * </p>
	 *
	 * @param name The qualified or config tool name.
	 * @return The registered tool, or {@code null}.
	 */
	public Tool getTool(String name) {
		Tool tool = _tools.get(name);
		// A name is tried as given first. Only names containing a dot are retried as config names,
		// so "beans.search" finds "beans__search".
		if (tool == null && name.contains(".")) {
			// Accept config names (dot-separated) by converting to provider name.
			tool = _tools.get(toProviderName(name));
		}
		return tool;
	}

	/**
	 * Returns the qualified names of all registered tools.
	 *
	 * <p>
	 * Names use the {@code factory__tool} format (e.g. {@code beans__searchBeans}).
	 * </p>
	 */
	public Set<String> getToolNames() {
		// Returns a view backed by the registry map, in HashMap order rather than configuration
		// order. getTools iterates the same map, so both orders match.
		return _tools.keySet();
	}

	/**
	 * Returns all registered tools.
	 *
	 * <p>
	 * The order corresponds to the iteration order of {@link #getToolNames()}.
	 * </p>
	 */
	public Collection<Tool> getTools() {
		return _tools.values();
	}

	/**
	 * The {@link ToolRegistryService} singleton instance.
	 */
	public static ToolRegistryService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Converts a config name (dot-separated) to a provider name (double-underscore-separated).
	 *
	 * <p>
	 * All invalid characters in both parts are replaced with underscores.
	 * The first dot is the separator between factory and tool name.
	 * Examples: {@code "beans.searchBeans"} → {@code "beans__searchBeans"},
	 * {@code "@@beans.querySearch..."} → {@code "__beans__querySearch___"}.
	 * </p>
	 */
	public static String toProviderName(String configName) {
		// Only the first dot separates factory from tool, and later dots are sanitized. So "a.b.c"
		// becomes "a__b_c", and a name without a dot, like "my tool", becomes "my_tool".
		int dot = configName.indexOf('.');
		if (dot < 0) {
			return sanitize(configName);
		}
		String factory = sanitize(configName.substring(0, dot));
		String tool = sanitize(configName.substring(dot + 1));
		return factory + "__" + tool;
	}

	/**
	 * Replaces all characters that are not allowed in tool names with underscores.
	 *
	 * <p>
	 * Valid characters: {@code a-z A-Z 0-9 _ -}
	 * </p>
	 */
	static String sanitize(String name) {
		// Each disallowed character, including non-ASCII letters, becomes one underscore, so
		// "größe" becomes "gr__e".
		return name.replaceAll("[^a-zA-Z0-9_-]", "_");
	}
}
