package com.obnomex.util;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parses store prices formatted with a currency symbol ("1,99 €", "$0.99", "CHF 2.50", "1.299,00 kr").
 */
public class CurrencyUtil {

    /** currency code of a price whose symbol is not known */
    public static final String UNKNOWN_CURRENCY_CODE = "---";

    public static class Price {
        public double value;
        public String currencySign;
        public String currencyCode;
    }

    /**
     * Symbols must match exactly after trimming; "$" always counts as USD.
     */
    private static final HashMap<String, String> SYMBOL_CODES = new HashMap<>();

    static {
        SYMBOL_CODES.put("€", "EUR");
        SYMBOL_CODES.put("$", "USD");
        SYMBOL_CODES.put("US$", "USD");
        SYMBOL_CODES.put("£", "GBP");
        SYMBOL_CODES.put("¥", "JPY");
        SYMBOL_CODES.put("Fr.", "CHF");
        SYMBOL_CODES.put("SFr.", "CHF");
        SYMBOL_CODES.put("zł", "PLN");
        SYMBOL_CODES.put("Kč", "CZK");
        SYMBOL_CODES.put("Ft", "HUF");
        SYMBOL_CODES.put("CA$", "CAD");
        SYMBOL_CODES.put("A$", "AUD");
        SYMBOL_CODES.put("₽", "RUB");
        SYMBOL_CODES.put("₹", "INR");
    }

    /**
     * @return the price's value, symbol and currency code ("---" if the symbol is not known),
     * null if the text holds no number
     */
    public static Price parsePriceWithSymbol(String price) {
        if (price == null) return null;
        // trim() keeps no-break spaces, which often sit between number and symbol, so they become
        // plain spaces first.
        String text = price.replace('\u00a0', ' ').trim();

        int first = -1;
        int last = -1;
        // Everything from the first to the last digit is the number and the rest, joined, is the
        // symbol: "CHF 2.50" gives "2.50" and "CHF".
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                if (first < 0) first = i;
                last = i;
            }
        }
        if (first < 0) return null;

        Price res = new Price();
        try {
            res.value = parseNumber(text.substring(first, last + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        res.currencySign = (text.substring(0, first) + text.substring(last + 1)).trim();
        res.currencyCode = codeForSymbol(res.currencySign);
        return res;
    }

    /** "1.299,00", "1,299.00", "1 299", "0.99", "0,99" */
    private static double parseNumber(String number) {
        // Spaces and apostrophes group thousands, as in "1 299" or "1'299".
        String digits = number.replace(" ", "").replace("'", "");
        int lastSep = Math.max(digits.lastIndexOf('.'), digits.lastIndexOf(','));
        // One or two digits after the last separator make it the decimal point: "1.299,00" gives
        // 1299.0 and "0,9" gives 0.9. With three digits it groups thousands: "1,299" gives 1299.
        if (lastSep >= 0 && digits.length() - lastSep - 1 <= 2) {
            // decimal separator: the last separator followed by 1 or 2 digits
            String intPart = digits.substring(0, lastSep).replace(".", "").replace(",", "");
            return Double.parseDouble(intPart + "." + digits.substring(lastSep + 1));
        }
        return Double.parseDouble(digits.replace(".", "").replace(",", ""));
    }

    private static String codeForSymbol(String symbol) {
        if (symbol.isEmpty()) return UNKNOWN_CURRENCY_CODE;
        String code = SYMBOL_CODES.get(symbol);
        if (code != null) return code;
        // A three letter symbol may be an ISO 4217 code, e.g. "chf" gives CHF; unknown codes throw
        // and fall through.
        if (symbol.length() == 3) {
            try {
                return Currency.getInstance(symbol.toUpperCase(Locale.US)).getCurrencyCode();
            } catch (IllegalArgumentException ignore) {
            }
        }
        return UNKNOWN_CURRENCY_CODE;
    }
}
