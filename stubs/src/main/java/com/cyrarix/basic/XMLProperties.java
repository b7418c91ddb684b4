/*
 * Stand-in for the host framework's holder of the configuration layers and the autoconf folder.
 */
package com.cyrarix.basic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.cyrarix.basic.io.BinaryContent;

/**
 * The layers of the application configuration. At first they are the resources
 * {@value #LAYER_RESOURCE} on the class path, one a module, in class path order, then the resources
 * {@value #TEST_LAYER_RESOURCE} that test parts ship; the start adds the files named on its command
 * line, tests add and remove their own.
 */
public final class XMLProperties {

	/** The resource name of the configuration layer that each module ships. */
	public static final String LAYER_RESOURCE = "META-INF/tl-app.config.xml";

	/** The resource name of the configuration layer that a test part ships, read after all others. */
	public static final String TEST_LAYER_RESOURCE = "META-INF/tl-test.config.xml";

	private XMLProperties() {
	}

	/**
	 * The holder of the layers.
	 */
	public static final class Module {

		/** The singleton. */
		public static final Module INSTANCE = new Module();

		private final Config _config = new Config();

		private Module() {
		}

		/** The layers. */
		public Config config() {
			return _config;
		}
	}

	/**
	 * The layers, changeable.
	 */
	public static final class Config {

		private final List<BinaryContent> _typedConfigs = Collections.synchronizedList(new ArrayList<>());

		Config() {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			try {
				for (String resource : new String[] { LAYER_RESOURCE, TEST_LAYER_RESOURCE }) {
					for (URL url : Collections.list((loader != null ? loader : XMLProperties.class.getClassLoader())
						.getResources(resource))) {
						_typedConfigs.add(urlContent(url));
					}
				}
			} catch (IOException ex) {
				Logger.error("Cannot list the configuration layers: " + ex.getMessage(), ex, XMLProperties.class);
			}
		}

		/** The configuration layers in the order they are read; later ones win. */
		public List<BinaryContent> getTypedConfigs() {
			return _typedConfigs;
		}
	}

	/**
	 * Settings of the application's folders.
	 */
	public static final class Setting {

		private Setting() {
		}

		/**
		 * The folder {@code WEB-INF/autoconf} of the web application folder (system property
		 * {@code tl.webapp}, by default {@code target/webapp} in the working directory); its
		 * {@code *.config.xml} files are read as the last layers.
		 */
		public static File resolveAutoconfFolder() {
			return new File(FileManager.webappFolder(), "WEB-INF/autoconf");
		}
	}

	/** The file as a layer. */
	public static BinaryContent fileContent(File file) {
		return new BinaryContent() {
			@Override
			public InputStream getStream() throws IOException {
				return Files.newInputStream(file.toPath());
			}

			@Override
			public String getName() {
				return file.getPath();
			}

			@Override
			public String toString() {
				return getName();
			}
		};
	}

	/** The resource as a layer. */
	public static BinaryContent urlContent(URL url) {
		return new BinaryContent() {
			@Override
			public InputStream getStream() throws IOException {
				return url.openStream();
			}

			@Override
			public String getName() {
				return url.toString();
			}

			@Override
			public String toString() {
				return getName();
			}
		};
	}
}
