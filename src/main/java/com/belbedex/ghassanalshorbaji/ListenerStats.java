/*
 * An immutable snapshot of one stats page, built by parse() from the page text or taken from the
 * shared NONE instance.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * The seven values of a SHOUTcast server's stats page (/7.html): current listeners, stream
 * status, peak, maximum and unique listeners, bitrate and the song playing.
 */
public class ListenerStats {

	/**
	 * NONE is a single shared instance, so callers test for "no stats" with == against none()
	 * rather than by comparing values.
	 */
	private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: non-zero while the source is on air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String streamTitle;

	ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * "No stats": compared by reference.
	 */
	public static ListenerStats none() {
		return NONE;
	}

	/**
	 * Reads a stats page: its text without markup is the seven values separated by commas, the
	 * song title last. Null when the page isn't one.
	 */
	static ListenerStats parse(String page) {
		// Markup is removed, then the text is split into at most seven parts, so commas in the
		// song stay in the title. Example: "3,1,10,50,7,128,A, B" gives the title "A, B". Fewer
		// than seven parts means the page is not a stats page.
		final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length != 7) {
			return null;
		}
		try {
			final int[] numbers = new int[6];
			for (int i = 0; i < 6; i++) {
				// Any non-integer among the first six values, an empty one included, throws, and
				// the method returns null.
				numbers[i] = Integer.parseInt(values[i].trim());
			}
			return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The song the stream is playing; "" when unknown. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
