/*
 * Turns millisecond and second counts into clock text, and byte counts into short localized sizes
 * placed into format templates the caller supplies.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Playing times and download sizes as text.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on; negative counts as 0. */
	public static String formatMillis(int millis) {
		// Integer division drops the sub-second part: 59999 ms shows as "0:59".
		return formatSeconds(millis / 1000);
	}

	public static String formatSeconds(int seconds) {
		final int total = Math.max(seconds, 0);
		final int hours = total / 3600;
		// e.g. 3725 s gives hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05".
		final int minutes = total / 60 % 60;
		// Locale.US keeps the digits ASCII whatever the device locale.
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, total % 60)
				: String.format(Locale.US, "%d:%02d", minutes, total % 60);
	}

	/** The template with the bytes done and the total, as sizes. */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String template) {
		// The template must take two %s arguments: done first, then total.
		return String.format(template, Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** The template with the bytes done, as a size. */
	public static String formatBytes(Context context, long progressBytes, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, progressBytes));
	}

	/** Bytes in the units of a progress bar: kilobytes. */
	public static int toProgressUnits(long bytes) {
		// Truncates, so 1023 bytes count as 0; the result fits an int only up to Integer.MAX_VALUE
		// kilobytes.
		return (int) (bytes / 1024);
	}
}
