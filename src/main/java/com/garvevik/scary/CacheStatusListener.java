/*
 * Callback given an entry's key and its new CacheState.
 */
package com.garvevik.scary;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
