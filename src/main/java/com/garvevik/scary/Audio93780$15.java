package com.garvevik.scary;

/**
 * Forwards stream metadata fetched for item to the activity's track info display.
 */
final class Audio93780$15 implements MetadataFetcher.TrackListener {
	Audio93780$15(Audio93780 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(ShoutcastMetadata metadata) {
		this$0.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadFailed(String content, int statusCode) {
		// Keep the response content for these failure codes.
		if (statusCode == -3 || statusCode == -1)
			this$0.lastBadHtml = content;
	}

	final Audio93780 this$0;
	final AudioItem item;
}
