/*
 * Stand-in for the host framework's currency: the objects of tl.util:Currency with their code
 * (name), conversion factor and number format. The stand-in keeps no exchange-rate history.
 */
package com.cyrarix.knowledge.wrap.currency;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import com.cyrarix.base.services.CurrencySystem;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeAssociation;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.util.TLModelUtil;

/**
 * A currency.
 */
public class Currency extends AttributedWrapper {

	/** Creates the currency stored in the given item. */
	public Currency(KnowledgeObject ko) {
		super(ko);
	}

	/** The currency of the given code, or null. */
	public static Currency getCurrencyInstance(String code) {
		for (Currency currency : MetaElementUtil.getAllInstancesOf((TLClass) TLModelUtil.findType("tl.util:Currency"),
			Currency.class)) {
			if (code.equals(currency.getName())) {
				return currency;
			}
		}
		return null;
	}

	/**
	 * The currency that the {@link CurrencySystem} names.
	 *
	 * @throws IllegalStateException
	 *         if there is no such currency.
	 */
	public static Currency getSystemCurrency() {
		String code = CurrencySystem.Module.INSTANCE.getImplementationInstance().getConfig().getSystemCurrency();
		Currency result = getCurrencyInstance(code);
		if (result == null) {
			throw new IllegalStateException("No currency '" + code + "' is stored.");
		}
		return result;
	}

	/** The exchange rates by day; none in the stand-in. */
	public SortedMap<Object, KnowledgeAssociation> getExchangeRateKAs() {
		return new TreeMap<>();
	}

	/** The factor that converts an amount of this currency to the reference currency. */
	public double getConversionFactor() {
		return tValueByName("factor") instanceof Number factor ? factor.doubleValue() : 1.0;
	}

	/** The factor on the given day; the stand-in keeps no history. */
	public double getConversionFactor(Date day) {
		return getConversionFactor();
	}

	/** The number format pattern of amounts, or null. */
	public String getFormatSpec() {
		return (String) tValueByName("format");
	}

	/** The number format of amounts in the given locale. */
	public NumberFormat getFormat(Locale locale) {
		String spec = getFormatSpec();
		return spec == null ? NumberFormat.getNumberInstance(locale)
			: new DecimalFormat(spec, DecimalFormatSymbols.getInstance(locale));
	}
}
