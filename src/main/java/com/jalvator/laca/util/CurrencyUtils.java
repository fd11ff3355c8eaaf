/*
 * Formats amounts as whole-unit currency strings in a locale whose currency matches the company's
 * configured currency code. The locale is found by searching the available locales, and the match
 * is cached.
 */
package com.jalvator.laca.util;

import com.jalvator.laca.model.locator.Data;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyUtils {

	/**
	 * Once set it is never cleared, so a later change to the company currency code is not picked
	 * up.
	 */
	private static Locale locale;

	public static String formatCurrency(Double amount) {
		// A null amount yields an empty string instead of a formatted value.
		String formattedCurrency = "";
		if(amount!=null) {
			NumberFormat currency = NumberFormat.getCurrencyInstance(localeFromCurrencyCode());
			// Fractions are rounded away; 12.6 formats as a 13 amount.
			currency.setMaximumFractionDigits(0);
			formattedCurrency = currency.format(amount);
		}
		return formattedCurrency;
	}

	private static Locale localeFromCurrencyCode() {
		if ( locale != null ) {
			return locale;
		}

		String currentCurrencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();

		if ( !currentCurrencyCode.equals(Data.companyConfig.currencyCode)) {
			// Look for any locale using the company's currency
			Locale[] locales = Locale.getAvailableLocales();
			for(Locale loc : locales) {
				// Currency.getInstance throws IllegalArgumentException for locales it has no
				// currency for, such as language-only ones; those locales are skipped.
				try {
					String currencyCode = Currency.getInstance(loc).getCurrencyCode();
					if(currencyCode.equals(Data.companyConfig.currencyCode)) {
						locale = loc;
						return locale;
					}
				} catch(IllegalArgumentException e){}
			}
			// When no locale matches, the default is returned but not cached, so the search runs
			// again on the next call.
			return Locale.getDefault();
		} else {
			locale = Locale.getDefault();
			return locale;
		}
	}
}
