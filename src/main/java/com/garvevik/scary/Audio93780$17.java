package com.garvevik.scary;

/**
 * Shows track info using only the item's title and description. Artist, album, year and stream
 * fields are cleared.
 */
final class Audio93780$17 implements Runnable {
	Audio93780$17(Audio93780 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoCache();
		this$0.updateTrackInfoText();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio93780 this$0;
	final AudioItem item;
}
