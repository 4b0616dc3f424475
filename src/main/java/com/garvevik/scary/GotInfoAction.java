/*
 * Two-way result callback: an AudioItem with its AndroidAudioInfo, or an error string.
 */
package com.garvevik.scary;

/**
 * Receives the result of a track info task, on the main thread.
 */
public interface GotInfoAction {
    void onGotTrackInfo(AudioItem item, AndroidAudioInfo info);

    void onError(String error);
}
