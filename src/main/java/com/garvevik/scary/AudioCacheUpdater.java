/*
 * Reuses the saver's worker thread, foreground notice and result broadcast, but reads a different
 * file-name extra and applies one SET_DOWNLOADED change before the save. Its broadcasts carry the
 * AudioCacheUpdater prefix, so they are distinct from the saver's.
 */
package com.garvevik.scary;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one AudioCacheService has open: for
 * SET_DOWNLOADED it marks KEY downloaded to PATH in the file AUDIO_CACHE_FILENAME and writes it,
 * reporting SAVED, CANCELLED or ERROR with the intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public static final String ACTION_SET_DOWNLOADED = "com.garvevik.scary.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_KEY = "com.garvevik.scary.extra.KEY";
    public static final String EXTRA_PATH = "com.garvevik.scary.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.garvevik.scary.AudioCacheUpdater.");
    }

    @Override protected String getCacheFileName(Intent intent) {
        return intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    }

    /** The registered map of the file, else the file read anew (empty when there is none yet), updated. */
    @Override protected AudioCacheMap getCacheMap(Intent intent, String fileName, CancelableTask task) throws IOException {
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Any other action, or a missing key or path, returns null, which the base class reports
        // as ERROR without writing anything.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || key == null || path == null) {
            return null;
        }
        // A map the service already holds for this file is changed in place, so its in-memory copy
        // and the file agree.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            // Otherwise a fresh map with the default capacity is read from disk. If the task is
            // cancelled during load, the map is partial, but save then discards the write.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                cacheMap.load(this, fileName, task);
            } catch (FileNotFoundException e) {
                // a new cache file
            }
        }
        cacheMap.setPath(key, path);
        cacheMap.setDownloaded(key, true);
        // setStatus also notifies the map's status listener when one is set, which a freshly
        // loaded map has not.
        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        return cacheMap;
    }
}
