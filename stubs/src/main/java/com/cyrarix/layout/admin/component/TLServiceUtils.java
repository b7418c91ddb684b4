/*
 * Stand-in for the host framework's service administration helpers.
 */
package com.cyrarix.layout.admin.component;

import java.io.IOError;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.config.ApplicationConfig;

/**
 * Helpers of the service administration.
 */
public final class TLServiceUtils {

	private TLServiceUtils() {
	}

	/**
	 * Reads the application configuration again; the services keep running with their old
	 * configuration until they are restarted.
	 *
	 * @throws IOError if the configuration cannot be read.
	 */
	public static void reloadConfigurations() {
		if (!ApplicationConfig.getInstance().reload()) {
			throw new IOError(new ConfigurationError("The application configuration cannot be read, see the log."));
		}
	}
}
