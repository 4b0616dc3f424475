/*
 * Sets an entry's priority, state, or state with progress by key, deletes a cached file by URL,
 * and maps a path to its key.
 */
package com.garvevik.scary;

/**
 * What a client can change in the audio cache.
 */
public interface CacheService {
    void setItemPriority(String key, int priority);

    void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState state);

    boolean deleteCachedFile(String url);

    String getItemKey(String path);
}
