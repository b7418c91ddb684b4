/*
 * Writes the script-tool part of a registry configuration to an overlay file in the autoconf
 * folder and then makes it active. persist runs the whole sequence. It keeps only the factories
 * whose implementation is a ScriptToolFactory config, wraps them in a minimal application config
 * and writes that as pretty-printed XML. It then reloads the application configuration, restarts
 * the registry module and sets the reload flag, in that order, so the restart happens only after
 * the new file has been reloaded.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.ConfigurationWriter;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.FileUtilities;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.basic.module.RestartException;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.xml.XMLPrettyPrinter;
import com.cyrarix.layout.admin.component.TLServiceUtils;
import com.cyrarix.tl.ai.core.tools.interaction.ToolRegistryReloadFlag;
import com.cyrarix.tl.ai.core.tools.registry.ScriptToolFactory;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.io.File;
import java.io.IOError;
import java.io.StringWriter;
import java.util.Map;

/**
 * Persists the script tool factories of the ToolRegistryService configuration to a separate
 * {@code .config.xml} overlay file.
 *
 * <p>
 * The overlay is located at:
 * </p>
 * <pre>
 *   &lt;autoconf-folder&gt;/com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService.config.xml
 * </pre>
 *
 * <p>
 * After writing the overlay, the application configuration is reloaded via
 * {@link TLServiceUtils#reloadConfigurations()}, the ToolRegistryService module is restarted,
 * and {@link ToolRegistryReloadFlag#request()} is invoked to set the reload flag.
 * </p>
 */
public class ScriptToolConfigPersistence {

	/**
	 * Extracts the {@link ScriptToolFactory} entries from the given full
	 * {@link ToolRegistryService.Config}, builds a pure script-tool overlay, writes it to
	 * disk, reloads the application configuration, restarts the tool registry and requests
	 * a tool reload.
	 *
	 * @param fullConfig the current full ToolRegistryService config including all factories
	 */
	public static void persist(ToolRegistryService.Config<?> fullConfig) {
		try {
			ToolRegistryService.Config<?> overlay = extractScriptToolFactories(fullConfig);
			// Each step runs only after the previous one returned; a failure while writing the
			// file skips the reload, the restart and the flag.
			persistTo(overlayFile(), overlay);
			TLServiceUtils.reloadConfigurations();
			restartToolRegistry();
			ToolRegistryReloadFlag.request();
		} catch (Exception ex) {
			// Exceptions are rethrown unchecked so that persist fits a Consumer; the IOError
			// branch covers errors, which catch Exception does not catch.
			throw new RuntimeException("Failed to persist TL-Script tool configuration: " + ex.getMessage(), ex);
		} catch (IOError err) {
			throw new RuntimeException("Failed to reload application configuration after persisting tool config: "
					+ err.getMessage(), err);
		}
	}

	/**
	 * Builds a pure script-tool config by extracting all {@link ScriptToolFactory} entries
	 * from the full config. All other factories are excluded.
	 */
	private static ToolRegistryService.Config<?> extractScriptToolFactories(
			ToolRegistryService.Config<?> fullConfig) {
		ToolRegistryService.Config<?> overlay =
				TypedConfiguration.newConfigItem(ToolRegistryService.Config.class);
		for (Map.Entry<String, ToolRegistryService.ToolFactoryConfig> entry
				: fullConfig.getToolFactories().entrySet()) {
			if (entry.getValue().getImplementation() instanceof ScriptToolFactory.Config) {
				// The map key is kept, so each script factory keeps the same name in the overlay
				// as in the full configuration.
				overlay.getToolFactories().put(entry.getKey(), entry.getValue());
			}
		}
		return overlay;
	}

	/** Restarts ToolRegistryService; failures are logged, not thrown. */
	private static void restartToolRegistry() {
		try {
			// A failed restart is only logged, so persist still sets the reload flag and returns
			// normally to the caller.
			ModuleUtil.INSTANCE.restart(ToolRegistryService.Module.INSTANCE, null);
		} catch (RestartException ex) {
			Logger.error("Failed to restart ToolRegistryService: " + ex.getMessage(), ex,
					ScriptToolConfigPersistence.class);
		}
	}

	/**
	 * Wraps the given {@link ToolRegistryService.Config} in a minimal application config and
	 * writes it as a pretty-printed XML file at {@code file}.
	 *
	 * @param file target file (need not exist yet; its parent directory is created if missing)
	 * @param config the ToolRegistryService configuration to persist
	 * @throws Exception if serializing or writing the file fails
	 */
	public static void persistTo(File file, ToolRegistryService.Config<?> config) throws Exception {
		FileUtilities.enforceDirectory(file.getParentFile());

		ApplicationConfig.Config appConfig =
				TypedConfiguration.newConfigItem(ApplicationConfig.Config.class);

		TypedRuntimeModule.ModuleConfiguration moduleEntry =
				TypedConfiguration.newConfigItem(TypedRuntimeModule.ModuleConfiguration.class);
		// The service entry names the service class and carries the given config as its instance,
		// so the file holds an application configuration with this one service.
		moduleEntry.setServiceClass(ToolRegistryService.class);
		moduleEntry.setInstance(config);

		appConfig.getServices().put(ToolRegistryService.class, moduleEntry);

		String xml;
		// The inner writer is closed before the buffer is read, so everything it wrote is in the
		// string.
		try (StringWriter out = new StringWriter()) {
			try (ConfigurationWriter writer = new ConfigurationWriter(out)) {
				TypedConfiguration.serialize("application", appConfig, writer);
			}
			xml = out.toString();
		}
		xml = XMLPrettyPrinter.prettyPrint(xml);
		// The whole file is replaced on every call; it is written as UTF-8 text.
		FileUtilities.writeStringToFile(xml, file, "utf-8");
	}

	/**
	 * Returns the overlay file path for the ToolRegistryService in the autoconf folder.
	 */
	private static File overlayFile() {
		// The file is named after the service class, so it is always the same file inside the
		// resolved autoconf folder.
		return new File(XMLProperties.Setting.resolveAutoconfFolder(),
				ToolRegistryService.class.getName() + ".config.xml");
	}
}
