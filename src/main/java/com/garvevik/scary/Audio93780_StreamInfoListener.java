/*
 * Passes the results of MetadataFetcher back to an Audio93780 screen. Loaded stream metadata goes
 * with the item to showTrackInfo, and two failure codes record the stream URI in the activity's
 * lastBadHtml.
 */
package com.garvevik.scary;

/**
 * Forwards stream metadata fetched for item to the activity's track info display.
 */
final class Audio93780_StreamInfoListener implements MetadataFetcher.TrackListener {
	Audio93780_StreamInfoListener(Audio93780 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Any other status code leaves lastBadHtml as it was.
	 */
	@Override
	public final void onLoadFailed(String streamUri, int statusCode) {
		// Keep the stream for these failure codes, so isNewHtml skips its page next time.
		if (statusCode == MetadataFetcher.NOT_METADATA || statusCode == MetadataFetcher.FAILED_TO_READ)
			activity.lastBadHtml = streamUri;
	}

	final Audio93780 activity;
	final AudioItem item;
}
