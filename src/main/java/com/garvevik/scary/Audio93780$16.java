package com.garvevik.scary;

/**
 * When metadata arrives, this closes dialog 3, refills every track info field from item and
 * metadata, then opens dialog 2.
 */
final class Audio93780$16 implements InfoCallback {
	Audio93780$16(Audio93780 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoCache();
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// values left from an earlier track.
		if(metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description; 
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoText();
		this$0.showDialog(2);
	}

	final Audio93780 this$0;
	final AudioItem item;
}
