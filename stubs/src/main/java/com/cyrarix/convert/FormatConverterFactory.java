/*
 * Stand-in for the host framework's service of the conversion of file formats to text (no converters of its own in the stand-in).
 */
package com.cyrarix.convert;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * A service that other services depend on.
 */
public class FormatConverterFactory extends ConfiguredManagedClass<FormatConverterFactory.Config<?>> {

	/** Configuration of the {@link FormatConverterFactory}. */
	public interface Config<I extends FormatConverterFactory> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link FormatConverterFactory}. */
	public static final class Module extends TypedRuntimeModule<FormatConverterFactory> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<FormatConverterFactory> getImplementation() {
			return FormatConverterFactory.class;
		}
	}

	/** Creates the service from its configuration. */
	public FormatConverterFactory(InstantiationContext context, Config<?> config) {
		super(context, config);
	}
}
