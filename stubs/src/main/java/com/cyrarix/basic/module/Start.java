/*
 * Stand-in for the host framework's start of the application: reads the configuration layers,
 * starts the configured services and stops them at the end.
 */
package com.cyrarix.basic.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.model.search.console.ScriptConsole;

/**
 * Starts the application.
 *
 * <p>
 * The configuration layers are the resources {@value XMLProperties#LAYER_RESOURCE} on the class
 * path (one a module), then the files named on the command line; later layers win. Every service
 * listed in the merged {@code <services>} is started, after the services it depends on. The
 * services run until standard input ends (or the process is stopped) and are then stopped in
 * reverse order. Each line of the input is a TL-Script, whose result the {@link ScriptConsole}
 * prints.
 * </p>
 */
public final class Start {

	private Start() {
	}

	public static void main(String[] args) throws IOException {
		for (String arg : args) {
			File file = new File(arg);
			if (!file.isFile()) {
				System.err.println("No such configuration file: " + arg);
				System.exit(2);
			}
			XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(XMLProperties.fileContent(file));
		}
		Logger.info("Configuration layers: " + XMLProperties.Module.INSTANCE.config().getTypedConfigs(), Start.class);
		if (!ApplicationConfig.getInstance().reload()) {
			System.exit(1);
		}

		Thread stopper = new Thread(ModuleUtil.INSTANCE::shutDownAll, "shutdown");
		Runtime.getRuntime().addShutdownHook(stopper);

		List<String> failed = new ArrayList<>();
		for (Object service : ApplicationConfig.getInstance().getConfig().getServices().keySet()) {
			try {
				if (!(service instanceof Class<?>)) {
					throw new ConfigurationError("Service class not found: " + service);
				}
				ModuleUtil.INSTANCE.startUp(ModuleUtil.moduleFor((Class<?>) service));
			} catch (RuntimeException | LinkageError ex) {
				failed.add(String.valueOf(service));
				Logger.error("Cannot start " + service + ": " + ex.getMessage(), ex, Start.class);
			}
		}
		Logger.info("Running: " + ModuleUtil.INSTANCE.getStarted()
			+ (failed.isEmpty() ? "" : "; failed: " + failed) + ". Stop with end of input.", Start.class);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		ScriptConsole.run(in, System.out);

		Runtime.getRuntime().removeShutdownHook(stopper);
		ModuleUtil.INSTANCE.shutDownAll();
	}
}
