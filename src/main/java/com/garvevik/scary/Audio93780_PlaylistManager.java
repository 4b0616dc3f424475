/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every stage records a PlaylistStatus both
 * in memory and in a private SharedPreferences file, so other components can poll it through
 * readStatus and the is... helpers. The current playlist lives in a static field shared by all
 * instances. The broadcast helpers store a newly loaded or expanded playlist there and
 * AudioService receives it, while EXPAND and SAVE work on whatever is stored. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags on the volatile loader and expander that
 * the worker thread then checks.
 */
package com.garvevik.scary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.scary.Playlist.PlaylistExpander;
import com.garvevik.scary.Playlist.PlaylistExpander.ExpanderState;
import com.garvevik.scary.Playlist.PlaylistLoader;
import com.garvevik.scary.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93780_PlaylistManager extends IntentService {
	/** Current active playlist. */
	private static Playlist playlist;
	/** Current status of this manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Playlist loader (from disk) if manager is busy doing so. */
	private volatile PlaylistLoader playlistLoader;
	/** Playlist expander if manager is busy doing so. */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * This is set by a CANCEL intent on the main thread and read by the worker, and nothing resets
	 * it for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * This is assigned in onCreate, and every broadcast helper depends on that having run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio93780_PlaylistManager() {
		super("Audio93780_PlaylistManager");
	}

	/**
	 * This returns a playlist only when the file is read, not cancelled, not in ERROR and fresh
	 * enough; otherwise it returns null after recording NOT_FOUND, ERROR_LOADING or STALE. A
	 * cancelled or ERROR load that throws nothing leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist newPlaylist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = null;
			try {
				// The clock is read before loading, so the age is measured from the moment the
				// load began.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.state != LoadState.ERROR) {
					final long age = currentTimeMillis - playlistLoader.timestamp;
					// A max age of 0 or less turns the check off, and a negative age (a timestamp
					// in the future) also counts as stale. Example: with the one-day default of
					// 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 and is
					// STALE.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
						newStatus = PlaylistStatus.STALE;
					else {
						newPlaylist = new Playlist(playlistLoader, this);
						// FRESH is set and AudioService is updated here, but the static playlist
						// changes only when the caller broadcasts the load.
						setStatus(PlaylistStatus.FRESH);
						AudioService.updatePlaylist(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null)
				setStatus(newStatus);
		}
		return newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Success returns early after the SAVED broadcast, and an IOException falls through
	 * to the error path.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToUse) {
		if (playlistToSave != null && filenameToUse != null && !"".equals(filenameToUse)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlistToSave);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filenameToUse);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenameToUse);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToUse, null);
	}

	/**
	 * The in-memory copy feeds the broadcast extras and onDestroy, and the stored copy is what
	 * readStatus sees from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.garvevik.scary.Audio93780.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvevik.scary.Audio93780.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * This sets the max age to 0, which turns the staleness check off, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio93780_PlaylistManager.ACTION_LOAD, null, context, Audio93780_PlaylistManager.class);
		intent.putExtra(Audio93780_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio93780_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static void setPlaylist(Playlist p) {
		playlist = p;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation is checked after the load and takes precedence, even when
					// loadPlaylist has already set FRESH and updated AudioService.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null)
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This is the playlist stored by an earlier LOAD, EXPAND or setPlaylist; if none
				// is stored the result is ERROR_EXPANDING with neither id attached.
				Playlist playlistToExpand = playlist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					Playlist newPlaylist = null;
					// A null filename still reads the flag, because "".equals(null) is false;
					// savePlaylist then turns that into ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
					}
					else {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.ownerId);
							if (playlistExpander != null) {
								// All four array ids must be supplied, since a missing extra
								// defaults to 0, which is not a valid resource id.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The playlist metadata is copied over so the expanded playlist
								// keeps the same title, source, image and tag.
								playlistExpander.title = playlistToExpand.title;
								playlistExpander.sourceId = playlistToExpand.sourceId;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.tag = playlistToExpand.tag;
								newPlaylist = playlistExpander.expandTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancel wins over any result. If the cancelled flag was already
					// set, CANCELLED_EXPANDING has gone out above, and the !cancelled guard below
					// stops a second error broadcast.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Status, AudioService and the broadcast (which also stores the static
						// playlist) all happen before the optional save, so a failed save cannot
						// undo the expansion; only the status moves on to SAVED or ERROR_SAVING.
						AudioService.updatePlaylist(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and if no playlist is stored it records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Ignored; cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is busy; the CANCEL intent itself still reaches onHandleIntent, where it is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = LoadState.FAILED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save is running. Otherwise it is marked FAILED only in
		// the STARTED or EXECUTED state, and the expander is cancelled only while STARTED or
		// IN_PROGRESS.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.state == LoadState.STARTED || playlistLoader.state == LoadState.EXECUTED)
					playlistLoader.state = LoadState.FAILED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == ExpanderState.STARTED || playlistExpander.state == ExpanderState.IN_PROGRESS)
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Save current playlist reference to static var.
		playlist = p;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Save current playlist reference to static var.
		playlist = p;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status is always included, but a null filename or playlistId is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String ACTION_PREFIX = "com.garvevik.scary.Audio93780.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use a different prefix from actions, so senders must use these constants rather than
	 * build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.garvevik.scary.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * This is one day in milliseconds, 86,400,000, which fits in int arithmetic before being
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * These read the stored status, so they answer even when the service is not running, and they
	 * stay true until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

}
