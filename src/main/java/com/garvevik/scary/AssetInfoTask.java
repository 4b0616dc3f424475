/*
 * Variant of StreamInfoTask for sounds packed in the app's assets. setDataSource receives the
 * AssetFileDescriptor as an untyped source, points the retriever at its byte range, and closes it.
 */
package com.garvevik.scary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets, given its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends StreamInfoTask {

    public AssetInfoTask(AudioItem item, GotInfoAction action) {
        super(item, action);
    }

    @Override protected void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            // The offset and length bound the sound within the file behind the descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // Closed in finally, so the descriptor is released even when setDataSource throws.
            fd.close();
        }
    }
}
