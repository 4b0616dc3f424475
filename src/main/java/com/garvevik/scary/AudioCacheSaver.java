/*
 * IntentService that writes an AudioCacheMap on its worker thread. For each intent it takes a file
 * name from an extra and gets the map from getCacheMap, then save writes it and a local broadcast
 * reports the outcome. The task made for each intent is published in activeTask, so onDestroy can
 * cancel a save that is under way. Subclasses change which file and which map are used through the
 * two protected hooks.
 */
package com.garvevik.scary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and reports
 * SAVED, CANCELLED or ERROR by local broadcast with the intent's extras. It runs in the foreground,
 * as it is started that way.
 */
public class AudioCacheSaver extends IntentService {
    private final String actionPrefix;
    /**
     * Volatile because onHandleIntent runs on the worker thread while onDestroy runs on the main
     * thread.
     */
    private volatile CancelableTask activeTask;

    public AudioCacheSaver() {
        this("AudioCacheSaver", "com.garvevik.scary.AudioCacheSaver.");
    }

    AudioCacheSaver(String name, String actionPrefix) {
        super(name);
        this.actionPrefix = actionPrefix;
    }

    @Override public void onCreate() {
        super.onCreate();
        // The service goes foreground as soon as it is created, with a notification on the
        // audio_cache channel.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.saving_audio_cache))
                .build());
    }

    @Override public void onDestroy() {
        CancelableTask task = activeTask;
        if (task != null) {
            // Cancelling makes save stop at its next check and discard its temporary file.
            task.cancel();
        }
        super.onDestroy();
    }

    /** The name of the cache file that intent is about. */
    protected String getCacheFileName(Intent intent) {
        return intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    }

    /** The map to write for intent, or null when there is none. */
    protected AudioCacheMap getCacheMap(Intent intent, String fileName, CancelableTask task) throws IOException {
        return AudioCacheService.getCacheMap(fileName);
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless a map was found and save returned, so a missing file name, a null map
        // or an IOException is reported as ERROR.
        String result = "ERROR";
        CancelableTask task = new BasicCancelableTask();
        activeTask = task;
        try {
            String fileName = getCacheFileName(intent);
            AudioCacheMap cacheMap = fileName != null && fileName.length() > 0 ? getCacheMap(intent, fileName, task) : null;
            if (cacheMap != null) {
                cacheMap.save(this, fileName, task);
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action is the prefix plus broadcast. plus the result. With the default prefix, a
        // successful save sends com.garvevik.scary.AudioCacheSaver.broadcast.SAVED, and the
        // request's extras are copied so that receivers can match the reply to it.
        Intent broadcast = new Intent(actionPrefix + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
