/*
 * Formats a number as currency for the device's default locale, e.g. 1234.5 becomes $1,234.50
 * under a US locale.
 */
package com.telnonix.mobile.android.util;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyUtils {

    /**
     * Format price to Currency
     */
    public static String formatCurrency(Number price) {
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        String currencyOut = currencyFormatter.format(price);
        return (currencyOut);
    }

}
