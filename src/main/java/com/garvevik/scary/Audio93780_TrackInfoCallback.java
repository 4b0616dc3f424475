/*
 * InfoCallback for one item on an Audio93780 screen. The texts come from the item and the artist,
 * album and year from the delivered TrackMetadata, and the stream field is always emptied.
 */
package com.garvevik.scary;

/**
 * When metadata arrives, this closes dialog 3, refills every track info field from item and
 * metadata, then opens dialog 2.
 */
final class Audio93780_TrackInfoCallback implements InfoCallback {
	Audio93780_TrackInfoCallback(Audio93780 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfoCache();
		// The item's title is used even when the metadata is an AndroidAudioInfo that carries a
		// title of its own.
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left from an earlier track.
		if(metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This lookup carries no stream text, so any left from an earlier stream is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description; 
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoText();
		activity.showDialog(2);
	}

	final Audio93780 activity;
	final AudioItem item;
}
