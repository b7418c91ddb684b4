/*
 * Stand-in for the host framework's service of the currency system, whose objects are tl.util:Currency.
 */
package com.cyrarix.base.services;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * A service that other services depend on.
 */
public class CurrencySystem extends ConfiguredManagedClass<CurrencySystem.Config<?>> {

	/** Configuration of the {@link CurrencySystem}. */
	public interface Config<I extends CurrencySystem> extends ConfiguredManagedClass.Config<I> {
		/** The code of the system currency, the name of a tl.util:Currency object. */
		@Name("system-currency")
		@StringDefault("USD")
		String getSystemCurrency();
	}

	/** The module of the {@link CurrencySystem}. */
	public static final class Module extends TypedRuntimeModule<CurrencySystem> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<CurrencySystem> getImplementation() {
			return CurrencySystem.class;
		}
	}

	/** Creates the service from its configuration. */
	public CurrencySystem(InstantiationContext context, Config<?> config) {
		super(context, config);
	}
}
