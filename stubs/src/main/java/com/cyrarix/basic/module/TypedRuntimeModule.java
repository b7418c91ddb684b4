/*
 * Stand-in for the host framework's runtime module whose service is a configured class.
 */
package com.cyrarix.basic.module;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;

/**
 * A module of a configured service class; subclasses are singletons ({@code Module.INSTANCE})
 * nested in their service class.
 */
public abstract class TypedRuntimeModule<M> extends BasicRuntimeModule<M> {

	/**
	 * The entry of a service in the application configuration:
	 * {@code <config service-class="..."><instance class="..." .../></config>}.
	 */
	public interface ModuleConfiguration extends ConfigurationItem {

		/** Property name of {@link #getServiceClass()}. */
		String SERVICE_CLASS = "service-class";

		/** Property name of {@link #getInstance()}. */
		String INSTANCE = "instance";

		/** The service class configured. */
		@Name(SERVICE_CLASS)
		@Mandatory
		Class<?> getServiceClass();

		void setServiceClass(Class<?> serviceClass);

		/** The configuration of the service; <code>null</code> for its defaults. */
		@Name(INSTANCE)
		PolymorphicConfiguration<?> getInstance();

		void setInstance(PolymorphicConfiguration<?> instance);
	}

	protected TypedRuntimeModule() {
	}
}
