/*
 * Passes InfoTask listener calls on to the owner: loaded stats go with the item to
 * owner.loadTrackInfo, and some status reports record their URL in owner.lastBadHtml.
 */
package com.belbedex.ghassanalshorbaji;

final class TrackInfoUrlCallback implements InfoTask.InfoListener {
	final Podcast_1580206523_220afed61e owner;
	final AudioItem item;

	TrackInfoUrlCallback(final Podcast_1580206523_220afed61e owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadInfo(final ListenerStats stats) {
		owner.loadTrackInfo(item, stats);
	}

	@Override
	public final void onStatus(final String url, final int statusCode) {
		// Only codes -3 and -1 record the URL; any other status leaves lastBadHtml as it was.
		if ((statusCode == -3) || (statusCode == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
