/*
 * Builds TrackMetadata from a MediaMetadataRetriever that already has its data source set, turning
 * every absent tag into an empty string so that callers never see null.
 */
package com.garvevik.scary;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a sound as the device's media retriever reads them.
 */
public class AndroidAudioInfo extends TrackMetadata {
    public String title;

    /**
     * The tags that retriever holds; a missing tag is empty, and a missing title is item's.
     */
    static AndroidAudioInfo read(MediaMetadataRetriever retriever, AudioItem item) {
        AndroidAudioInfo info = new AndroidAudioInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A tag that is present but empty is treated like a missing one, so the item's title is
        // used.
        if (info.title.length() == 0) {
            info.title = item.title;
        }
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a tag the source lacks, and mapping it to "" keeps every
        // field non-null.
        return value != null ? value : "";
    }
}
