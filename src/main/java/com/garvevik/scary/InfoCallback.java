/*
 * Single-method callback handing over loaded TrackMetadata, which may be null.
 */
package com.garvevik.scary;

/**
 * Told when the tags of a sound are read; metadata is null when there are none.
 */
public interface InfoCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
