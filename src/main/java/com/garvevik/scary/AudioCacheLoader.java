/*
 * An IntentService that loads an audio cache map from a named file on its worker thread, registers
 * it with AudioCacheService on success and reports the outcome as a local broadcast carrying the
 * request's extras. Each request gets its own CancelableTask in a volatile field, so a CANCEL
 * intent in onStartCommand or onDestroy can stop a load in progress.
 */
package com.garvevik.scary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	static final String ACTION_PREFIX = "com.garvevik.scary.AudioCacheLoader.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX + "broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.garvevik.scary.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private LocalBroadcastManager broadcastManager;
	/**
	 * This field is written by the worker thread and cancelled from the main thread, and a new
	 * task replaces it for each request.
	 */
	private volatile CancelableTask activeTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(activeTask != null) {
			activeTask.cancel();
			activeTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null or empty filename skips loading and goes straight to the ERROR broadcast at the
		// end.
		if(filename != null && filename.length() > 0) {
			activeTask = new BasicCancelableTask();
			try {
				// A new map is built for each request, so a cancelled or failed load never
				// replaces a registered one.
				AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				cache.load(this, filename, activeTask);
				if(activeTask.isCancelled()) {
					// Cancelled.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The request's extras are copied so receivers can match the response to the
					// request.
					broadcast.putExtras(intent.getExtras());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					// The map is registered before LOADED is sent, so receivers can already find
					// it.
					AudioCacheService.registerCacheMap(filename, cache);
					// Loaded successfully.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} catch (FileNotFoundException e) {
				// Broadcast file not found.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// Other I/O failures fall through to the ERROR broadcast below.
				e.printStackTrace();
			}
		}
		// Broadcast error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				// Cancelling marks the active task, which cache.load receives, then stops the
				// service, and onDestroy cancels and clears the task again.
				if(action.equals(ACTION_CANCEL)) {
					if(activeTask != null)
						activeTask.cancel();
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
