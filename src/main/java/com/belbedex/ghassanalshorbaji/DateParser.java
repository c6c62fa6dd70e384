/*
 * Tries each pattern in turn with a US-locale formatter and returns the first result that consumes
 * the whole trimmed text, so earlier patterns win when two could match.
 */
package com.belbedex.ghassanalshorbaji;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 (RSS), ISO 8601, or a bare year.
 */
public final class DateParser {

	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy",
	};

	private DateParser() {
	}

	/**
	 * Null when the text is in none of the formats.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		final String trimmed = text.trim();
		for (String format : FORMATS) {
			final ParsePosition position = new ParsePosition(0);
			// A new formatter is made for each attempt because SimpleDateFormat keeps mutable
			// parsing state, and sharing one between calls could mix results.
			final Date date = new SimpleDateFormat(format, Locale.US).parse(trimmed, position);
			// The end-of-text check rejects partial matches: "2020-05-01 junk" parses with
			// "yyyy-MM-dd" but stops at index 10, so it is refused.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
