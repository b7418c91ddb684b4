package com.cyrarix.tl.ai.core.cost;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

/**
 * An amount of money with its currency.
 *
 * <p>
 * The catalog prices in {@link #USD US dollars}. {@link #plus(Money)} does not convert.
 * </p>
 *
 * @param amount
 *        In {@link #currency()} units.
 * @param currency
 *        The currency code, usually ISO 4217. Must not be {@code null}.
 */
public record Money(double amount, String currency) {

	/**
	 * The currency in which the catalog prices.
	 */
	public static final String USD = "USD";

	/**
	 * @param currency
	 *        The currency code.
	 */
	public Money {
		Objects.requireNonNull(currency, "Currency must not be null.");
	}

	/**
	 * A zero amount in the given currency.
	 */
	public static Money zero(String currency) {
		return new Money(0, currency);
	}

	/**
	 * The sum of both amounts.
	 *
	 * <p>
	 * A zero amount adopts the other summand, whatever its currency.
	 * </p>
	 *
	 * @param other
	 *        The amount of the same currency, or a zero one.
	 * @return The sum. Not converted.
	 * @throws IllegalArgumentException
	 *         if both are non-zero, but in different currencies.
	 */
	public Money plus(Money other) {
		if (other.amount == 0) {
			return this;
		}
		if (amount == 0) {
			return other;
		}
		if (!currency.equals(other.currency)) {
			throw new IllegalArgumentException("Cannot add an amount in " + other.currency
				+ " to an amount in " + currency + ".");
		}
		return new Money(amount + other.amount, currency);
	}

	/**
	 * Renders the amount with two fraction digits - with currency symbol for ISO 4217 codes,
	 * otherwise as number followed by the code.
	 *
	 * @param locale
	 *        The locale to render in.
	 * @return The rendered amount.
	 */
	public String format(Locale locale) {
		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
		try {
			format.setCurrency(Currency.getInstance(currency));
		} catch (IllegalArgumentException ex) {
			// No ISO 4217 code: render the number followed by the code.
			NumberFormat plain = NumberFormat.getNumberInstance(locale);
			plain.setMinimumFractionDigits(2);
			plain.setMaximumFractionDigits(2);
			return plain.format(amount) + " " + currency;
		}
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format.format(amount);
	}
}
