/*
 * Stand-in for the host framework's application configuration, merged from layered XML files.
 */
package com.cyrarix.basic.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * The application configuration: the layers of {@link XMLProperties} (then the
 * {@code *.config.xml} files of the autoconf folder, by name) read one over the other. Each layer
 * is a document
 *
 * <pre>
 * &lt;application config:interface="com.cyrarix.basic.config.ApplicationConfig$Config"
 *     xmlns:config="http://www.top-logic.com/ns/config/6.0"&gt;
 *   &lt;services&gt;
 *     &lt;config service-class="..."&gt;&lt;instance class="..." .../&gt;&lt;/config&gt;
 *   &lt;/services&gt;
 * &lt;/application&gt;
 * </pre>
 *
 * <p>
 * A later layer overrides attributes, appends list entries (unless {@code config:override="true"}),
 * and merges map entries by key and nested items.
 * </p>
 */
public final class ApplicationConfig {

	/** The root tag of a layer. */
	public static final String ROOT_TAG = "application";

	/**
	 * The merged configuration.
	 */
	public interface Config extends ConfigurationItem {

		/** Property name of {@link #getServices()}. */
		String SERVICES = "services";

		/** The configured services, by service class; each is started by the start. */
		@Name(SERVICES)
		@Key(TypedRuntimeModule.ModuleConfiguration.SERVICE_CLASS)
		@EntryTag("config")
		Map<Class<?>, TypedRuntimeModule.ModuleConfiguration> getServices();
	}

	private static final ApplicationConfig INSTANCE = new ApplicationConfig();

	private volatile Config _config;

	private ApplicationConfig() {
	}

	/** The singleton; its configuration is read at the first use. */
	public static ApplicationConfig getInstance() {
		return INSTANCE;
	}

	/** The merged configuration. */
	public Config getConfig() {
		Config result = _config;
		if (result == null) {
			synchronized (this) {
				if (_config == null && !reload()) {
					_config = TypedConfiguration.newConfigItem(Config.class);
				}
				result = _config;
			}
		}
		return result;
	}

	/**
	 * Reads all layers again.
	 *
	 * @return Whether all layers were read; otherwise the configuration stays as it was.
	 */
	public synchronized boolean reload() {
		try {
			_config = read(layers());
			return true;
		} catch (ConfigurationException | RuntimeException ex) {
			Logger.error("Cannot read the application configuration: " + ex.getMessage(), ex, ApplicationConfig.class);
			return false;
		}
	}

	/** The layers in the order they are read. */
	private static List<BinaryContent> layers() {
		List<BinaryContent> result = new ArrayList<>(XMLProperties.Module.INSTANCE.config().getTypedConfigs());
		File[] files = XMLProperties.Setting.resolveAutoconfFolder().listFiles((dir, name) -> name.endsWith(".config.xml"));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				result.add(XMLProperties.fileContent(file));
			}
		}
		return result;
	}

	private static Config read(List<BinaryContent> layers) throws ConfigurationException {
		ConfigurationItem result = null;
		for (BinaryContent layer : layers) {
			ConfigurationReader reader = new ConfigurationReader(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
				Collections.singletonMap(ROOT_TAG, ConfigurationDescriptor.of(Config.class)));
			reader.setSource(layer);
			reader.setBase(result);
			result = reader.read();
		}
		return result == null ? TypedConfiguration.newConfigItem(Config.class) : (Config) result;
	}

	/**
	 * The configuration of the service: its {@code instance} in the application configuration,
	 * else a new item of the config interface of the service class's constructor.
	 */
	public PolymorphicConfiguration<?> getServiceConfiguration(Class<?> serviceClass) throws ConfigurationException {
		TypedRuntimeModule.ModuleConfiguration entry = getConfig().getServices().get(serviceClass);
		if (entry != null && entry.getInstance() != null) {
			return entry.getInstance();
		}
		Class<?> configInterface = Types.configInterface(serviceClass);
		if (configInterface == null) {
			configInterface = PolymorphicConfiguration.class;
		} else if (!PolymorphicConfiguration.class.isAssignableFrom(configInterface)) {
			throw new ConfigurationException("The configuration of " + serviceClass.getName()
				+ " does not name a class: " + configInterface.getName());
		}
		PolymorphicConfiguration<?> result =
			(PolymorphicConfiguration<?>) TypedConfiguration.newConfigItem(configInterface);
		if (result.getImplementationClass() != serviceClass) {
			result.setImplementationClass(serviceClass);
		}
		return result;
	}
}
