/*
 * Parses a store-formatted price string such as "$1,000,555.12" or "105,95 руб." into a numeric
 * value, the currency text, and a format string recording the currency's side and spacing. It also
 * builds a DecimalFormat that reproduces the original decimal and grouping separators. parse sets
 * the currency and format string, then calls currencyToDecimalFormat to normalise the digits and
 * pick the separators. toString, format and formatToRoundedPrice print amounts through that shared
 * state, and create copies it for another amount. Rounding works on such a copy, so the parsed
 * instance keeps its two-decimal format.
 */
package com.pelnonex.billing;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Price {
	private static final String TAG = "whp.Price";
	private String currency;
	private String pattern;
	/**
	 * Two-decimal format that carries the detected decimal and grouping separators; every printed
	 * amount goes through it or a clone of it.
	 */
	private DecimalFormat decimalFormat;
	private double value;
	/**
	 * Detected grouping character, or 0 when the number had none; it chooses between the grouped
	 * and plain rounded patterns.
	 */
	private char groupingSeparator;

	private Price() {

	}

	/**
	 * Clones the format so that applyPattern on the copy leaves the source price's output
	 * unchanged.
	 */
	private Price(Price price, double value) {
		currency = price.currency;
		pattern = price.pattern;
		decimalFormat = (DecimalFormat) price.decimalFormat.clone();
		this.value = value;
	}

	/**
	 * Detects separators, stores a matching DecimalFormat in price and returns a string
	 * Double.parseDouble accepts. A comma two or three places from the end is taken as the decimal
	 * point, so "25,46" becomes "25.46" with decimal ','. Otherwise the first of comma, space or
	 * non-breaking space found is taken as grouping and removed: "1,000,555.12" gives "1000555.12"
	 * with grouping ','.
	 */
	private static String currencyToDecimalFormat(String priceStr, Price price) {
		char decimalSeparator = '.';
		char groupingSeparator = 0;
		if (priceStr.length() >= 3) {
			char[] arr = priceStr.toCharArray();
			if (arr[arr.length - 2] == ',') { // like 59,0
				decimalSeparator = ',';
				arr[arr.length - 2] = '.';
			} else if (arr[arr.length - 3] == ',') { // like 59,00
				decimalSeparator = ',';
				arr[arr.length - 3] = '.';
			}
			priceStr = new String(arr);
		}
		if (priceStr.contains(",")) { // like 100,000,000,000.00
			groupingSeparator = ',';
			priceStr = priceStr.replaceAll(",", "");
		} else if (priceStr.contains(" ")) {
			groupingSeparator = ' ';
			priceStr = priceStr.replaceAll(" ", "");
		} else if (priceStr.contains("\u00A0")) {
			groupingSeparator = 0xA0;
			priceStr = priceStr.replaceAll("\u00A0", "");
		}

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// The grouped pattern is chosen only when a grouping character was seen, so "25.46" prints
		// without grouping.
		if (groupingSeparator != 0) {
			price.decimalFormat = new DecimalFormat("###,###.00");
			symbols.setGroupingSeparator(groupingSeparator);
			price.groupingSeparator = groupingSeparator;
		} else {
			price.decimalFormat = new DecimalFormat("######.00");
		}
		symbols.setDecimalSeparator(decimalSeparator);
		price.decimalFormat.setDecimalFormatSymbols(symbols);

		priceStr = priceStr.replaceAll(",", "");
		return priceStr;
	}

	/**
	 * Takes the first digit run as the number and the text before or after it as the currency. For
	 * "2 904 Ft", the regex matches "2 904 " at index 0, the currency becomes "Ft", and the space
	 * before it yields "%2$s %1s". A string with no matching digit run makes group() throw
	 * IllegalStateException.
	 */
	public static Price parse(String priceString) {

		Log.v(TAG, "parse: " + priceString);

		final Price price = new Price();
		StringBuilder sb = new StringBuilder();

		Pattern pattern = Pattern
				.compile("(?:[0-9]{1,3})(?:[0-9,.\\s\u00A0]+)");
		Matcher matcher = pattern.matcher(priceString);

		matcher.find();
		String priceStr = matcher.group();

		if (priceString.indexOf(priceStr) == 0) {
			// currency symbol after priceStr
			if (priceString.length() != priceStr.length()) {
				price.currency = priceString.substring(priceStr.length());
			} else {
				// no currency symbol
				price.currency = "";
			}
		} else {
			// currency before priceStr
			price.currency = priceString.substring(0,
					priceString.indexOf(priceStr));
		}
		// Trimming drops the gap between number and currency, so " руб." becomes "руб.".
		price.currency = price.currency.trim();

		// %1s takes the first argument, the currency, padded to at least one character, and %2$s
		// takes the formatted number. With a leading currency, the character right after it
		// decides the space: "US$ 1.99" gives "%1s %2$s".
		if (priceString.startsWith(price.currency)) {
			sb.append("%1s");
			char c = priceString.charAt(price.currency.length());
			if (c == ' ' || c == '\u00A0') {
				sb.append(' ');
			}
			sb.append("%2$s");
		} else {
			sb.append("%2$s");
			// With a trailing currency, the character just before it decides the space: "25,46€"
			// has '6' there, giving "%2$s%1s".
			char c = priceString.charAt(priceString.indexOf(price.currency) - 1);
			if (c == ' ' || c == '\u00A0') {
				sb.append(' ');
			}
			sb.append("%1s");
		}
		price.pattern = sb.toString();

		priceStr.trim();
		// The custom trim is needed because the match can end in a non-breaking space, which
		// String.trim keeps.
		priceStr = trim(priceStr);
		Log.v(TAG, "priceString before convert = " + priceStr);
		price.value = Double.parseDouble((currencyToDecimalFormat(priceStr,
				price)));
		return price;
	}

	@Override
	public String toString() {
		if (pattern != null) {
			// Rebuilds the original layout, e.g. "25,46€" prints as "25,46€" again because the
			// format keeps ',' as its decimal separator.
			return String.format(pattern, currency,
					decimalFormat.format(value));
		}
		return "";
	}

	/**
	 * Returns "" while pattern is unset; otherwise it rounds this price's own value.
	 */
	public String getRoundedPriceString(int countSignificants) {
		if (pattern != null) {
			return formatToRoundedPrice(value, countSignificants);
		}
		return "";
	}

	public double getValue() {
		return value;
	}

	public Price create(double value) {
		return new Price(this, value);
	}

	public String format(double value) {
		return String.format(pattern, currency, decimalFormat.format(value));
	}

	/**
	 * Picks decimals from the integer digit count of value. With countSignificants 3, 1000555.12
	 * (7 digits) prints "1,000,555", 25.46 (2 digits) gets one decimal, "25.5", and 9.58 (1 digit)
	 * keeps the two-decimal pattern.
	 */
	public String formatToRoundedPrice(double value, int countSignificants) {
		Price price = create(value);
		// The cast drops the fraction, so only integer digits count; values below 1 count as zero
		// digits.
		long ratio = (long) value;
		long ratioLength = 0;
		if (ratio > 0) {
			ratioLength = String.valueOf(ratio).length();
		}
		if (ratioLength - countSignificants >= 0) {
			if (groupingSeparator == 0) {
				price.decimalFormat.applyPattern("######");
			} else {
				price.decimalFormat.applyPattern("###,###");
			}
		} else if (ratioLength - countSignificants == -1) {
			if (groupingSeparator == 0) {
				price.decimalFormat.applyPattern("######.0");
			} else {
				price.decimalFormat.applyPattern("###,###.0");
			}
		}
		return price.format(value);
	}

	/**
	 * Parses each sample string and prints it rounded to three significant digits.
	 */
	public static void main(String... args) {
		String[] prices = new String[] { "$25.46", "25,46\u20AC", "25.46\u20AC",
				"\u20AC25,46", "\u00A325.46", "$1,000,555.12", "105,95 руб.",
				"99,53 руб.", "9,58 руб.", "US$ 1.99", "US$ 199.99",
				"US$ 29.99", "€ 3,05", "Rs. 238.84", "2 904 Ft", "2\u00A0904 Ft" };
		for (int i = 0; i < prices.length; i++) {
			String priceStr = prices[i];
			System.out.println("priceString = " + priceStr);

			Price price = Price.parse(priceStr);

			System.out.println("parsed price = " + price.getRoundedPriceString(3));
		}
	}

	// like String.trim(), but also strips non-breaking spaces
	public static String trim(String source) {
		char delim = ' ';
		char delimOn = '\u00A0';
		int len = source.length();
		int st = 0;
		int end = len;

		// Leading characters up to ' ', which includes control characters, are skipped along with
		// U+00A0.
		while ((st <= end) && (source.charAt(st) <= delim || source.charAt(st) == delimOn)) {
			st++;
		}
		while ((end >= st) && (source.charAt(end - 1) <= delim || source.charAt(end - 1) == delimOn)) {
			end--;
		}
		// Returns the same instance when nothing was stripped.
		return ((st != 0) || (end != len)) ? source.substring(st, end)
				: source;
	}
}
