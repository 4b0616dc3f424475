/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio93780 screen, using only the item's
 * own texts.
 */
package com.garvevik.scary;

/**
 * Shows track info using only the item's title and description. Artist, album, year and stream
 * fields are cleared.
 */
final class Audio93780_TitleOnlyTrackInfo implements Runnable {
	Audio93780_TitleOnlyTrackInfo(Audio93780 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoCache();
		activity.updateTrackInfoText();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// prepareTrackInfo runs after every field is assigned, so it sees this item's values
		// rather than an earlier track's.
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio93780 activity;
	final AudioItem item;
}
