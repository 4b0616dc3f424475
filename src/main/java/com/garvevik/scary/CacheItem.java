/*
 * Mutable cache entry record with public fields for file path, CacheState, progress and priority,
 * plus one shared instance that empty returns.
 */
package com.garvevik.scary;

/**
 * One entry of the audio cache: the file a remote sound is downloaded to and its state.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every caller of empty gets this same instance, so its public fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Full path of the downloaded file; empty before a download is started. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The file is downloaded. */
    public boolean pinned;
    /** Download progress in percent. */
    public int progress;
    public int priority;

    /** The shared entry that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
