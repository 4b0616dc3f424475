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
	public final void onPlaylistLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String content, int statusCode) {
		// Keep the response content for these failure codes.
		if (statusCode == -3 || statusCode == -1)
			activity.lastBadHtml = content;
	}

	final Audio93780 activity;
	final AudioItem item;
}
