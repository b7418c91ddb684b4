package com.cyrarix.tl.ai.core.cost;

import com.cyrarix.base.services.CurrencySystem;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.StringServices;
import com.cyrarix.knowledge.objects.KnowledgeAssociation;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.wrap.currency.Currency;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The conversion between the prices of the catalog and the platform's system currency.
 *
 * <p>
 * The providers price in US dollars. The platform books in the {@link Currency#getSystemCurrency()
 * system currency}. Every cost that is <em>shown</em> goes through {@link #shown(Money, Date)}.
 * </p>
 *
 * <p>
 * A failure to read an exchange rate never ends a run: {@link Rates} answers an empty rate once
 * reading throws.
 * </p>
 */
public final class CostConversion {

	/** Stands for a currency without a configured conversion factor; a configured 1.0 is a rate. */
	private static final double CREATED_FACTOR = Double.NaN;

	/**
	 * The interval in which {@link #warnNoRate(String)} warns at most once.
	 *
	 * <p>
	 * The interval is measured in {@link System#currentTimeMillis()}.
	 * </p>
	 */
	public static final Duration WARN_INTERVAL = Duration.ofHours(1);

	private static final AtomicLong LAST_WARNING = new AtomicLong();

	/** Overlay of the test suite; {@code null} in real operation. */
	private static volatile Substitute _override;

	private CostConversion() {
		// Utility class.
	}

	/**
	 * The source of the exchange rates: how many units of the system currency one US dollar is
	 * worth on a given day.
	 *
	 * <p>
	 * An empty answer means that the exchange rate cannot be read.
	 * </p>
	 */
	@FunctionalInterface
	public interface Rates {

		/**
		 * The conversion factor from US dollars to the system currency.
		 *
		 * @param day
		 *        The day for which the rate is requested.
		 * @return The rate, or empty when it cannot be read.
		 */
		OptionalDouble usdRate(Date day);
	}

	/**
	 * Overlay of the test suite: a substitute for the system currency and the exchange rates.
	 */
	private record Substitute(String systemCurrency, Rates rates) {
		// Nothing to add.
	}

	/**
	 * The system currency in which the platform books, as far as it is known.
	 *
	 * @return The {@link Currency#getName() code} of the system currency, or {@code USD} while it is
	 *         not known.
	 */
	public static String systemCurrency() {
		Substitute overridden = _override;
		if (overridden != null) {
			return overridden.systemCurrency();
		}

		Currency system = system();
		return system == null ? Money.USD : system.getName();
	}

	/**
	 * The conversion factor from US dollars to the system currency that is valid on
	 * {@code date} - one read of {@link #usdRates()}.
	 *
	 * @param date
	 *        The date for which the rate is read; {@code null} means now.
	 * @return The factor in units of the system currency, or empty.
	 */
	public static OptionalDouble usdRate(Date date) {
		return usdRates().usdRate(date);
	}

	/**
	 * Resolves the source of the exchange rates once.
	 *
	 * <p>
	 * A failure while resolving or reading a rate is logged and answered with an empty rate.
	 * </p>
	 */
	public static Rates usdRates() {
		Rates resolved;
		try {
			resolved = resolveRates();
		} catch (RuntimeException ex) {
			noRate(ex);
			return day -> OptionalDouble.empty();
		}

		return day -> {
			try {
				return resolved.usdRate(day == null ? new Date() : day);
			} catch (RuntimeException ex) {
				noRate(ex);
				return OptionalDouble.empty();
			}
		};
	}

	/**
	 * Logs that the exchange rate could not be read.
	 */
	private static void noRate(RuntimeException ex) {
		Logger.info("The exchange rate of " + Money.USD + " cannot be read, costs are taken as having none: "
			+ ex.getMessage(), CostConversion.class);
	}

	private static Rates resolveRates() {
		Substitute overridden = _override;
		if (overridden != null) {
			return Money.USD.equals(overridden.systemCurrency()) ? (day -> OptionalDouble.of(1.0)) : overridden.rates();
		}

		Currency system = system();
		if (system == null) {
			// Without a system currency there is nothing to convert to.
			return day -> OptionalDouble.empty();
		}
		if (Money.USD.equals(system.getName())) {
			// The provider currency is the system currency - no conversion needed.
			return day -> OptionalDouble.of(1.0);
		}

		Currency usd = Currency.getCurrencyInstance(Money.USD);
		if (usd == null) {
			// No USD currency defined.
			return day -> OptionalDouble.empty();
		}
		return day -> readRate(system, usd, day);
	}

	private static OptionalDouble readRate(Currency system, Currency usd, Date day) {
		// Use the exchange rate history of USD if it has an entry up to the given day; otherwise
		// fall back to the static factor of the USD currency.
		SortedMap<Object, KnowledgeAssociation> rates = usd.getExchangeRateKAs();
		double factor;
		if (rates == null || (rates.headMap(day).isEmpty() && !rates.containsKey(day))) {
			factor = staticFactor(usd);
			if (Double.isNaN(factor)) {
				// An unset factor reads as no rate.
				return OptionalDouble.empty();
			}
		} else {
			factor = usd.getConversionFactor(day);
		}

		double rate = factor / system.getConversionFactor();

		return rate > 0 && Double.isFinite(rate) ? OptionalDouble.of(rate) : OptionalDouble.empty();
	}

	/**
	 * The static conversion factor stored on the given currency, or {@link #CREATED_FACTOR} if none
	 * is set.
	 */
	private static double staticFactor(Currency currency) {
		Object value = currency.tHandle().getAttributeValue("factor");
		return value instanceof Number number ? number.doubleValue() : CREATED_FACTOR;
	}

	/**
	 * The amount as the platform shows it.
	 *
	 * <p>
	 * A price in {@code USD} is converted to the system currency with the rate of the given day. A
	 * price in another currency is shown as it is.
	 * </p>
	 *
	 * @param cost
	 *        The amount to show.
	 * @param day
	 *        The day whose rate is used.
	 * @return The amount with its currency. Without a valid rate the amount itself in {@code USD}.
	 */
	public static Money shown(Money cost, Date day) {
		if (!Money.USD.equals(cost.currency())) {
			return cost;
		}

		OptionalDouble rate = usdRate(day);
		if (rate.isEmpty()) {
			return cost;
		}
		return new Money(cost.amount() * rate.getAsDouble(), systemCurrency());
	}

	/**
	 * Renders the amount.
	 *
	 * <p>
	 * An amount in the system currency uses the format configured for that currency, if any;
	 * everything else uses {@link Money#format(Locale)}.
	 * </p>
	 */
	public static String format(Money amount, Locale locale) {
		if (_override == null) {
			try {
				Currency system = system();
				if (system != null && system.getName().equals(amount.currency())) {
					String spec = system.getFormatSpec();
					if (!StringServices.isEmpty(spec)) {
						NumberFormat format = system.getFormat(locale);
						return format.format(amount.amount()) + " " + amount.currency();
					}
				}
			} catch (RuntimeException ignored) {
				// Fall back to the locale rendering of the amount below.
			}
		}
		return amount.format(locale);
	}

	/**
	 * Warns of a missing exchange rate - at most once per {@link #WARN_INTERVAL}.
	 *
	 * @param consequence
	 *        The consequence for this booking, in plain language and without a final period - it is
	 *        appended to the warning text.
	 * @return Whether this call warned.
	 */
	public static boolean warnNoRate(String consequence) {
		long now = System.currentTimeMillis();
		long last = LAST_WARNING.get();

		// Within the interval, answer at once without logging.
		if (last != 0 && (now - last) < WARN_INTERVAL.toMillis()) {
			return false;
		}
		// At most one warning of several concurrent calls.
		if (!LAST_WARNING.compareAndSet(last, now)) {
			return false;
		}

		Logger.warn("No exchange rate from " + Money.USD + " to " + systemCurrency()
			+ " is valid today: costs are shown in " + Money.USD + " and " + consequence
			+ ". Set the conversion factor of the currency " + Money.USD
			+ " under Administration > Basisadministration > Currencies (how many units of the system currency"
			+ " one US dollar is worth).", CostConversion.class);
		return true;
	}

	/**
	 * Overlay for the test suite: replaces the system currency and the exchange rates until the
	 * returned handle is closed.
	 */
	public static RunLimitSettings.Overridden override(String systemCurrency, Rates rates) {
		Substitute before = _override;
		_override = new Substitute(systemCurrency, rates);
		LAST_WARNING.set(0);
		return () -> {
			_override = before;
			LAST_WARNING.set(0);
		};
	}

	/**
	 * The system currency - {@code null} while the currency system or the persistency layer is not
	 * active, or the system currency cannot be read.
	 */
	private static Currency system() {
		if (!CurrencySystem.Module.INSTANCE.isActive() || !PersistencyLayer.Module.INSTANCE.isActive()) {
			return null;
		}

		try {
			return Currency.getSystemCurrency();
		} catch (RuntimeException ex) {
			// An administrative state, not a bug - and a run must not be ended by it.
			Logger.warn("The system currency cannot be read: " + ex.getMessage(), ex, CostConversion.class);
			return null;
		}
	}
}
