/*
 * Runs as an Android service that keeps a map from audio URLs to locally downloaded files, and
 * passes downloads, cache loads and cache saves to separate worker services. Requests arrive
 * either as start intents in onStartCommand or as direct calls through the CacheService methods,
 * and the results come back as local broadcasts handled by four inner receivers. The current map
 * lives in cacheMap and is also published in a static registry keyed by cache file name, so code
 * holding only a name can reach it through getCacheMap. Every status change on the map stamps
 * lastChangeTime, and a save is started when that time is later than lastSaveTime: on demand, when
 * the last counted download ends, or on destroy. A foreground notification stays up while
 * activeDownloads is above zero.
 */
package com.garvevik.scary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheService so that bound clients, reached through the binder from onBind, and the
 * receivers below share one set of item operations, all applied to whichever AudioCacheMap is
 * current.
 */
public class AudioCacheService extends Service implements CacheService {
  
  // Intent actions
  public static final String ACTION_START =
      "com.garvevik.scary.AudioCache.action.START";
  /**
   * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched there but do
   * nothing beyond starting the service.
   */
  public static final String ACTION_LOAD_CACHE =
      "com.garvevik.scary.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SAVE_CACHE =
      "com.garvevik.scary.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_SET_ITEM =
      "com.garvevik.scary.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD =
      "com.garvevik.scary.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE =
      "com.garvevik.scary.AudioCache.action.DELETE";

  // Intent category
  public static final String CATEGORY_DEFAULT =
      "android.intent.category.DEFAULT";

  // Intent extras
  public static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.garvevik.scary.extra.AUDIO_CACHE_FILENAME";
  /**
   * Read with ACTION_SAVE_CACHE: when true, the save runs only if lastChangeTime is later than
   * lastSaveTime.
   */
  public static final String EXTRA_ONLY_IF_CHANGED =
      "com.garvevik.scary.extra.ONLY_IF_CHANGED";
  /**
   * With ACTION_DOWNLOAD, true skips the already-cached check in downloadFile; the intent passed
   * on to FileDownloader carries false here whatever was asked.
   */
  public static final String EXTRA_OVERWRITE =
      "com.garvevik.scary.extra.OVERWRITE";
  public static final String EXTRA_FROM_URI =
      "com.garvevik.scary.extra.FROM_URI";
  public static final String EXTRA_TO_PATH =
      "com.garvevik.scary.extra.TO_PATH";
  /**
   * When true on a returning DOWNLOADED or updater SAVED broadcast, the pending intent under
   * EXTRA_AUTOPLAY_INTENT is sent.
   */
  public static final String EXTRA_AUTOPLAY =
      "com.garvevik.scary.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT =
      "com.garvevik.scary.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_ACCEPT_HEADER =
      "com.garvevik.scary.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.garvevik.scary.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * Set to System.currentTimeMillis() at the moment the download request is built.
   */
  public static final String EXTRA_TIMESTAMP =
      "com.garvevik.scary.extra.TIMESTAMP";
  
  // Broadcast actions
  public static final String BROADCAST_LOADED =
      "com.garvevik.scary.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_SAVED =
      "com.garvevik.scary.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_ALREADY_IN_CACHE =
      "com.garvevik.scary.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DOWNLOADING =
      "com.garvevik.scary.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED =
      "com.garvevik.scary.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DELETED =
      "com.garvevik.scary.AudioCache.broadcast.DELETED";
  /**
   * Carries EXTRA_FILE, plus EXTRA_ERROR_MESSAGE when a message is known; broadcastError sends it
   * with an empty EXTRA_FILE and no message.
   */
  public static final String BROADCAST_ERROR =
      "com.garvevik.scary.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_CANCELLED =
      "com.garvevik.scary.AudioCache.broadcast.CANCELLED";
  /**
   * Sent by cacheStatusListener on each status change, with the state name in EXTRA_STATUS and the
   * item key in EXTRA_FILE.
   */
  public static final String BROADCAST_STATUS_CHANGE =
      "com.garvevik.scary.AudioCache.broadcast.STATUS_CHANGE";
  
  /**
   * Names a cache file in the intents sent to the saver and loader and in the LOADED, SAVED and
   * CANCELLED broadcasts.
   */
  public static final String EXTRA_FILENAME =
      "com.garvevik.scary.extra.FILENAME";
  public static final String EXTRA_FILE = "com.garvevik.scary.extra.FILE";
  public static final String EXTRA_ERROR_MESSAGE =
      "com.garvevik.scary.extra.ERROR_MESSAGE";
  public static final String EXTRA_STATUS =
      "com.garvevik.scary.extra.STATUS";

  /**
   * Capacity of every AudioCacheMap this service creates, handed out through defaultCapacity.
   */
  private static final int MAX_CACHE_ENTRIES = 1024;
  /**
   * Prefix of the boolean preference that flags a cache file as not found; the key is the prefix
   * followed by the file name, so a file named a.cache uses notfound_a.cache.
   */
  private static final String NOTFOUND_PREF_KEY = "notfound_";
  /**
   * Name of the private SharedPreferences file that holds the not-found flags.
   */
  private static final String PREFERENCES = "AudioCacheService";

  /**
   * Static, so it is shared by every instance of the service and outlives onDestroy, which never
   * clears it; stays null until the first registration with a nonempty name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Attached to each map this service adopts; a finished deletion becomes a DELETED broadcast, a
   * failed one an ERROR broadcast naming the URL and the path.
   */
  private AudioCacheMap.DeleteListener cacheDeleteListener =
      new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(String url, String filePath,
        boolean successful) {
      if (successful) {
        broadcastDeleted(url, filePath);
      } else {
        broadcastErrorMessage(url,
            getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * Field initializer runs before cacheStatusListener is assigned, so this map starts without a
   * status listener; onCreate attaches it and replaces the map only if it is null or
   * AudioCacheMap.EMPTY.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(
      defaultCapacity(), cacheDeleteListener);
  /**
   * Empty means no current cache file; set by switchCacheFile, cleared by closeCache, and used by
   * the save and load actions when the intent names no file.
   */
  String currentFileName = "";

  /**
   * Name of the file a save is running for; startSaver refuses to start a second save of the same
   * name until the saver receiver resets this to empty.
   */
  private String savingFileName;
  /**
   * Name of the file a load is running for; the loader receiver acts on CANCELLED, ERROR and
   * FILE_NOT_FOUND only when the broadcast names this file.
   */
  private String loadingFileName;
  /**
   * Whenever a save ends, by success, cancel or error, a nonempty value here is loaded next and
   * then cleared.
   */
  private String queuedFileName = "";  // Next file after loading/saving

  /**
   * Both times are milliseconds from System.currentTimeMillis() and start at 0, so a fresh
   * instance has nothing to save until the first status change.
   */
  private long lastSaveTime;      // save cache if lastChangeTime > lastSaveTime
  private long lastChangeTime;

  /**
   * Null whenever no URL is tracked, since removePendingUrl drops an emptied set; DOWNLOADING
   * broadcasts for downloads started elsewhere add to it too.
   */
  private Set<String> pendingUrls;  // downloads started by this service

  /**
   * Raised by startForegroundNotification, or by the DOWNLOADING broadcast of a download that this
   * service did not start, and lowered by onDownloadFinished.
   */
  private int activeDownloads;
  /**
   * The builder is made once and reused, so each PROGRESS update rebuilds the same notification
   * under the same id.
   */
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * A nonnull receiver field means it is registered with broadcastManager; onCreate registers each
   * at most once and onDestroy unregisters and nulls them.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * When not null, gets every status change right after the local STATUS_CHANGE broadcast.
   */
  private CacheStatusListener externalListener;

  /**
   * Set in onCreate; every broadcast method and receiver registration goes through it, so none of
   * them can run before onCreate.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Static so the cacheMap field initializer can call it before any instance state exists.
   */
  static int defaultCapacity() {
    return MAX_CACHE_ENTRIES;
  }

  /**
   * Starts this service in the foreground.
   * @param notification The notification to show.
   */
  private void startForegroundNotification(Notification notification) {
    // Each foreground post counts as one download; onDownloadFinished undoes one count, and the
    // notification comes down only when the count reaches zero.
    activeDownloads++;
    // Uses the same id as the PROGRESS updates sent to notificationManager.notify, so those
    // replace this notification instead of adding a second one.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Publishes the map under a cache file name, or withdraws the entry when the map is null; a null
   * or empty name changes nothing.
   */
  public static void registerCacheMap(String currentFileName,
      AudioCacheMap cacheMap) {
    if ((currentFileName == null) || (currentFileName.length() <= 0)) {
      return;
    }

    if (cacheRegistry == null) {
      cacheRegistry = new ConcurrentHashMap<>();
    }

    if (cacheRegistry == null) {
      return;
    }

    // put replaces any map already registered under the same name.
    if (cacheMap != null) {
      cacheRegistry.put(currentFileName, cacheMap);
    } else {
      cacheRegistry.remove(currentFileName);
    }
  }

  /**
   * True only when markNotFound has stored the flag for this name; an empty name returns false
   * without reading preferences, and a null name must not be passed because its length is read.
   */
  static boolean isMarkedNotFound(Context context, String fileName) {
    boolean notFound = false;

    if (fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
          Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean(NOTFOUND_PREF_KEY + fileName, false);
      }
    }

    return notFound;
  }

  /**
   * A null or empty name, a null map, or a name whose save is already running is ignored, so
   * repeated requests during one save collapse into that single save.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    if ((fileName == null) || (fileName.length() <= 0)
        || (cacheMap == null) || (fileName.equals(savingFileName))) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);

    // The map is in the registry under fileName before the saver intent goes out.
    registerCacheMap(fileName, cacheMap);

    intent.putExtra(EXTRA_FILENAME, fileName);
    // Cleared again only when the saver receiver handles SAVED, CANCELLED or ERROR for this name,
    // or in onCreate and onDestroy.
    savingFileName = fileName;
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Returns null for a null or empty name, before any registration, or for a name never registered
   * or already removed.
   */
  public static AudioCacheMap getCacheMap(String currentFileName) {
    AudioCacheMap cacheMap = null;

    if ((currentFileName != null) && (currentFileName.length() > 0)
        && (cacheRegistry != null)) {
      cacheMap = cacheRegistry.get(currentFileName);
    }

    return cacheMap;
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so
   * isMarkedNotFound sees the flag right away.
   */
  private static void markNotFound(Context context, String fileName) {
    if ((fileName == null) || (fileName.length() <= 0)) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,
        Context.MODE_PRIVATE);
    if (preferences == null) {
      return;
    }

    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }

    editor.putBoolean(NOTFOUND_PREF_KEY + fileName, true);
    editor.apply();
  }

  /**
   * Adopts the registered map of a cache file loaded for merging as the current map, folds the
   * previous current entries into it, then deletes that file and forgets its name; returns false
   * when the name is empty, equals currentFileName, or has no registered map.
   */
  private boolean mergeCache(String fileName) {
    if ((fileName == null) || (fileName.length() <= 0)
        || (fileName.equals(currentFileName))) {
      return false;
    }

    AudioCacheMap cacheMap = getCacheMap(fileName);
    if (cacheMap == null) {
      return false;
    }

    // The listeners move onto the adopted map so its deletions and status changes reach this
    // service.
    cacheMap.deleteListener = cacheDeleteListener;
    cacheMap.statusListener = cacheStatusListener;

    // Merging is skipped when the adopted map already is the current map, which would otherwise be
    // merged into itself.
    if ((cacheMap != this.cacheMap) && (this.cacheMap != null)) {
      cacheMap.mergeFrom(this.cacheMap);
    }

    this.cacheMap = cacheMap;
    // The merged map now answers for currentFileName; with an empty currentFileName
    // registerCacheMap does nothing.
    registerCacheMap(currentFileName, this.cacheMap);

    // getFileStreamPath resolves the name inside the app's private files directory.
    File file = getFileStreamPath(fileName);
    final String filePath = file.getAbsolutePath();
    if (file.exists()) {
      FileDeleter.FileDeleteCallback callback =
        new FileDeleter.FileDeleteCallback() {
          @Override
          public void onDeleteResult(boolean success) {
            // Nothing to do once the merged cache file is gone.
          }
        };
      FileDeleter deleter = new FileDeleter(callback);
      deleter.execute(filePath);
    }
    // Flags the merged file so isMarkedNotFound reports it from now on.
    markNotFound(this, fileName);

    if ((fileName != null) && (fileName.length() > 0)
        && (cacheRegistry != null)) {
      cacheRegistry.remove(fileName);
    }

    return true;
  }

  /**
   * Saves under currentFileName only after a change; an empty currentFileName makes startSaver
   * return without saving.
   */
  private void saveIfModified() {
    if (hasChangedSinceSave()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Tells listeners the URL needs no download, giving the path of the file already on disk.
   */
  private void broadcastAlreadyInCache(String uri, String filePath) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, uri);
    intent.putExtra(EXTRA_TO_PATH, filePath);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves whether or not anything changed; a name already being saved is still ignored by
   * startSaver.
   */
  final void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * For example, with lastSaveTime 1000 a status change at 1500 makes this true until the next
   * SAVED stamps a later lastSaveTime.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns the builder for notifications.
   * @return The notification builder.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // Built on first use only; content text and progress set by one caller stay on this builder
    // for the next build unless overwritten.
    if (notificationBuilder == null) {
      // The channel id matches the channel that onCreate creates on Android O and later.
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Setting the emptied set to null keeps the rule that pendingUrls is null when nothing is
   * tracked.
   */
  private void removePendingUrl(String url) {
    if (pendingUrls != null) {
      pendingUrls.remove(url);

      if (pendingUrls.isEmpty()) {
        pendingUrls = null;
      }
    }
  }

  /**
   * Called whenever a tracked download finishes, is cancelled or fails.
   */
  private void onDownloadFinished() {
    // Only a tracked download, which was counted once, ends here. Reaching zero saves a changed
    // cache and removes the foreground notification.
    activeDownloads--;
    // For example, two downloads raise the count to 2; the first to finish lowers it to 1 and does
    // nothing else, the second reaches 0, starts a save if needed and removes the notification.
    // The clamp keeps an extra call from leaving the count negative.
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfModified();
      stopForeground(true);
    }
  }

  /**
   * Returns the part after the last '/', or after the last backslash when there is no '/';
   * "/data/x/song.mp3" gives "song.mp3", "song.mp3" comes back unchanged and null gives "".
   */
  static String getFileName(String filePath) {
    if (filePath == null) {
      return "";
    }

    int start = filePath.lastIndexOf('/');
    if (start < 0) {
      start = filePath.lastIndexOf('\\');
    }
    if (start >= 0) {
      filePath = filePath.substring(start + 1);
    }

    return filePath;
  }

  /**
   * ArraySet keeps one copy of each URL, so tracking a URL twice still needs only one removal.
   */
  private void trackPendingUrl(String url) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<String>();
    }
    pendingUrls.add(url);
  }

  /**
   * Each of these item setters is a no-op when cacheMap is null, as it is after onDestroy.
   */
  @Override
  public final void setItemPriority(String key, int priority) {
    if (cacheMap != null) {
      cacheMap.setPriority(key, priority);
    }
  }

  @Override
  public final void setItemStatusWithProgress(String key, int progress,
      CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatusWithProgress(key, progress, state);
    }
  }

  @Override
  public final void setItemStatus(String key, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, state);
    }
  }

  final void broadcastDownloaded(String url, String filePath) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_TO_PATH, filePath);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String url, String filePath) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_TO_PATH, filePath);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Adopts the map registered under fileName, merging the old current entries into it only when
   * deleteIfMerged is set and the maps differ; with no registered map, a fresh one is registered
   * and the loader is started to fill it. Either way fileName becomes current.
   */
  final void switchCacheFile(String fileName, boolean deleteIfMerged) {
    AudioCacheMap cacheMap = getCacheMap(fileName);

    if (cacheMap == null) {
      this.cacheMap =
          new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
      this.cacheMap.statusListener = cacheStatusListener;
      // Registering first lets getCacheMap find the new map by name while its load runs.
      registerCacheMap(fileName, this.cacheMap);
      startLoader(fileName);
    } else {
      cacheMap.deleteListener = cacheDeleteListener;
      cacheMap.statusListener = cacheStatusListener;
      if ((deleteIfMerged) && (this.cacheMap != null)
          && (cacheMap != this.cacheMap)) {
        cacheMap.mergeFrom(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }

    currentFileName = fileName;
  }

  /**
   * Returns true when the URL is already being downloaded, is already on disk, or a download has
   * been started; false when there is no map, the URI is null or empty, or there is no
   * connectivity.
   */
  public final boolean downloadFile(String fromUri, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) {
    if (isPendingDownload(fromUri)) {
      // This check comes before the map and URI checks; isPendingDownload is null-safe, so a null
      // URI falls through to them.
      return true;  // A download is in progress, so don't bother.
    }

    if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }

    // An item marked cached whose file still exists is set to READY and reported as already in
    // cache; if the file is gone it is downloaded again.
    if (!overwrite) {
      if (cacheMap.isCached(fromUri)) {
        String dlTo = cacheMap.getPath(fromUri);
        File file = new File(dlTo);
        if (file.exists()) {  // already downloaded
          cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, dlTo);
          return true;
        }
      }
    }

    // Checked after the cache lookup, so an item already on disk is reported even while offline.
    if (!ConnectivityChecker.isAvailable()) {
      return false;
    }

    // Post a foreground notification (announcing that we'll be downloading); a request that
    // ends above downloads nothing, so it posts none that no download would take down.
    startForegroundNotification(
        getNotificationBuilder()
            .setContentText("")
            .build());

    // Like every status change, this stamps lastChangeTime through cacheStatusListener.
    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

    // The result of mkdirs is not checked; it is false when the directory already exists.
    File file = new File(cacheMap.getDirectory());
    file.mkdirs();

    // The new path is stored in the map before the intent is built, so the intent reads it back
    // with getPath.
    String dlTo = cacheMap.createPath(fromUri);
    cacheMap.setPath(fromUri, dlTo);

    Intent intent = new Intent(this, FileDownloader.class);

    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));

    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // The receivers compare this name with currentFileName; if the current file changes before the
    // download ends, DOWNLOADED is forwarded to AudioCacheUpdater for this file.
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }

    intent.putExtra(EXTRA_OVERWRITE, false);

    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");

    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
        unacceptableMimeTypes);

    // Tracked only after the start request, and already counted by startForegroundNotification, so
    // the DOWNLOADING broadcast for this URL finds it pending and does not count it again.
    startService(intent);

    trackPendingUrl(fromUri);

    return true;
  }

  /**
   * A null or empty name, or the name of the load already running, is ignored; starting a load of
   * the queued file clears the queue.
   */
  final void startLoader(String fileName) {
    if ((fileName == null) || (fileName.length() <= 0)
        || (fileName.equals(loadingFileName))) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheLoader.class);

    intent.putExtra(EXTRA_FILENAME, fileName);
    loadingFileName = fileName;
    this.startService(intent);

    if (fileName.equals(queuedFileName)) {
      queuedFileName = "";
    }
  }

  final void broadcastDeleted(String url, String filePath) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, url);
    intent.putExtra(EXTRA_TO_PATH, filePath);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Stops using fileName as the current cache file; its map stays registered, so a save already
   * asked for still finds it.
   */
  final void closeCache(String fileName) {
    if ((fileName != null) && fileName.equals(currentFileName)) {
      currentFileName = "";
    }
  }

  /**
   * Drops the entry of key from the cache, deleting its file; the delete listener broadcasts the
   * result. No flags are defined yet: pass 0.
   */
  public final void removeItem(String key, int flags) {
    if (cacheMap != null) {
      cacheMap.remove(key);
    }
  }

  public final void setItemDownloaded(String key, boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key, downloaded);
    }
  }

  /**
   * Downloads without overwrite or autoplay, so an item already on disk is only reported as in
   * cache.
   */
  public final boolean downloadWithDefaults(String url) {
    return downloadFile(url, false, false, null);
  }

  public final String getCacheDirectory() {
    return (cacheMap != null) ? cacheMap.getDirectory() : "";
  }

  /**
   * With no map, an empty CacheItem comes back instead of null.
   */
  public final CacheItem getCacheItem(String key) {
    return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(String key) {
    return (cacheMap != null) ? cacheMap.hasItem(key) : false;
  }

  public final boolean isItemCached(String key) {
    return (cacheMap != null) ? cacheMap.isCached(key) : false;
  }

  @Override
  public final boolean deleteCachedFile(final String url) {
    // Returns false when there is no map, the URL is null or empty, there is no connectivity, or
    // the URL is not cached; otherwise true, even if a later deletion fails, since that result
    // arrives by broadcast.
    if ((cacheMap == null) || (url == null) || (url.length() <= 0)
        || !ConnectivityChecker.isAvailable() || !cacheMap.isCached(url)) {
      return false;
    }

    String filePath = cacheMap.getPath(url);
    if ((filePath != null) && (filePath.length() > 0)) {
      // An existing file is deleted by a FileDeleter and reported through the callback; a missing
      // file only updates the map, with no DELETED broadcast.
      if (new File(filePath).exists()) {
        final AudioCacheMap map = cacheMap;  // onDestroy clears the field before a late result
        FileDeleter.FileDeleteCallback callback =
            new FileDeleter.FileDeleteCallback() {
          @Override
          public void onDeleteResult(boolean success) {
            if (success) {
              // The entry stays in the map, marked not downloaded and READY, so it can be
              // downloaded again.
              map.setDownloaded(url, false);
              map.setStatus(url, CacheItem.CacheState.READY);
              broadcastDeleted(url, filePath);
            } else {
              broadcastErrorMessage(url,
                  getString(R.string.unable_to_delete_file, filePath));
            }
          }
        };
        FileDeleter deleter = new FileDeleter(callback);
        deleter.execute(filePath);
      } else {
        cacheMap.setDownloaded(url, false);
        cacheMap.setStatus(url, CacheItem.CacheState.READY);
      }
    }

    return true;
  }

  public final String getItemPath(String key) {
    return (cacheMap != null) ? cacheMap.getPath(key) : "";
  }

  @Override
  public final String getItemKey(String path) {
    return (cacheMap != null) ? cacheMap.getKey(path) : "";
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used when no message is known; receivers get BROADCAST_ERROR with an empty EXTRA_FILE.
   */
  final void broadcastError() {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Declared below cacheMap, so it is still null when that field's initializer runs; onCreate,
   * switchCacheFile and mergeCache attach it to the maps they adopt.
   */
  private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState state) {
      // This stamp is what hasChangedSinceSave compares with lastSaveTime.
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();

      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, state.name());
      intent.putExtra(EXTRA_FILE, key);

      broadcastManager.sendBroadcast(intent);

      if (externalListener != null) {
        externalListener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * EXTRA_FILE carries whatever name is passed; the deletion paths pass the URL.
   */
  final void broadcastErrorMessage(String fileName, String errorMessage) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  final boolean isPendingDownload(String url) {
    return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Obtained first, since the receivers registered below and every broadcast method use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityChecker.init(this);
    AudioCacheMap.init(this);

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only on Android O and later, where a notification needs one to
    // be shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Low importance, secret lock-screen visibility and no badge, lights or vibration keep the
      // download notification quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Keeps a map already set on the field and replaces only a null or EMPTY one; the status
    // listener is attached in both cases.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
    }
    cacheMap.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.garvevik.scary.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction(
          "com.garvevik.scary.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.garvevik.scary.FileDownloader.broadcast.PROGRESS");
      filter.addAction(
          "com.garvevik.scary.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garvevik.scary.FileDownloader.broadcast.ERROR");
      filter.addCategory(CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.garvevik.scary.AudioCacheSaver.broadcast.SAVED");
      filter.addAction(
          "com.garvevik.scary.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.garvevik.scary.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // A newly registered saver receiver starts with no save recorded as running.
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.garvevik.scary.AudioCacheLoader.broadcast.LOADED");
      filter.addAction(
          "com.garvevik.scary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction(
          "com.garvevik.scary.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.garvevik.scary.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.garvevik.scary.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction(
          "com.garvevik.scary.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction(
          "com.garvevik.scary.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers go first, so the results of the save that saveIfModified starts here are not
    // handled by this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfModified();

    // The map may still sit in the static registry, so its listeners are detached to stop it
    // reaching this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // From here the item methods do nothing and the getters return empty values.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals(ACTION_START)) {
      // Nothing to do.
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // A missing or empty name falls back to currentFileName; if that is empty too, startSaver
      // ignores the request.
      if (((fileName == null) || (fileName.length() == 0))
          && (currentFileName != null) && (currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(
          EXTRA_ONLY_IF_CHANGED, false);
      // Saves when onlyIfChanged is false, or when a change is newer than the last save.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if (((fileName == null) || (fileName.length() == 0))
          && (currentFileName != null) && (currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      startLoader(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // Nothing to do.
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(
          EXTRA_AUTOPLAY_INTENT);
      downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCachedFile(fromUri);
    }

    // The system does not restart the service after killing it unless new start intents are
    // pending.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;  // Request onRebind for later clients
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Receiver for FileDownloader broadcasts.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Handles each broadcast only for a URL with a nonempty value that belongs to the current
     * cache file or is already an item of the current map.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFileName = intent.getStringExtra(
          EXTRA_AUDIO_CACHE_FILENAME);
      // True if the download belongs to the currently loaded cache file
      boolean isCurrent = (audioCacheFileName != null)
          && audioCacheFileName.equals(currentFileName);

      if ("com.garvevik.scary.FileDownloader.broadcast.DOWNLOADING"
          .equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((uri != null) && (uri.length() > 0)
            && (isCurrent || cacheMap.hasItem(uri))) {
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
          // Downloads started elsewhere are counted and tracked too, so the later DOWNLOADED,
          // CANCELLED or ERROR broadcast for this URI reaches onDownloadFinished.
          if (!isPendingDownload(uri)) {
            activeDownloads++;
          }
          trackPendingUrl(uri);
          broadcastDownloading(uri, filePath);
        }
      }

      // DOWNLOADED, PROGRESS, CANCELLED and ERROR form one else-if chain, separate from the
      // DOWNLOADING check above; the action strings differ, so at most one branch runs.
      if ("com.garvevik.scary.FileDownloader.broadcast.DOWNLOADED"
          .equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((uri != null) && (uri.length() > 0)) {
          if (isCurrent || cacheMap.hasItem(uri)) {
            String dlTo = intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setDownloaded(uri, true);
            cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra(
                      EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignore
                }
              }
            }
            // Read before removal, so onDownloadFinished runs only for a download that was tracked
            // and counted.
            boolean isPending = isPendingDownload(uri);
            removePendingUrl(uri);
            broadcastDownloaded(uri, dlTo);
            if (isPending) {
              onDownloadFinished();
            }
          }
          // Can also run after the branch above, when the current map has the URL but the download
          // was started for another file, so that file records it too.
          if (!isCurrent) {
            // Record the download in the cache file it was started for.
            String dlTo = intent.getStringExtra(EXTRA_TO_PATH);
            if ((audioCacheFileName != null)
                && (audioCacheFileName.length() > 0)
                && (uri != null) && (uri.length() > 0)
                && (dlTo != null) && (dlTo.length() > 0)) {
              Intent updaterIntent = new Intent(
                  "com.garvevik.scary.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(),
                  AudioCacheUpdater.class);
              // The original extras, autoplay flags among them, are copied so the updater can pass
              // them back in its SAVED broadcast.
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                  audioCacheFileName);
              updaterIntent.putExtra("com.garvevik.scary.extra.KEY", uri);
              updaterIntent.putExtra("com.garvevik.scary.extra.PATH", dlTo);
              ContextCompat.startForegroundService(AudioCacheService.this,
                  updaterIntent);
            }
          }
        }
      } else if ("com.garvevik.scary.FileDownloader.broadcast.PROGRESS"
          .equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((uri != null) && (uri.length() > 0)
            && (isCurrent || cacheMap.hasItem(uri))) {
          // Byte counts are cast to int for setProgress; for example 1,250,000 of 5,000,000 bytes
          // shows a bar a quarter full.
          long progressBytes = intent.getLongExtra(
              "com.garvevik.scary.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra(
              "com.garvevik.scary.extra.TOTAL_BYTES", 0);
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          String name = filePath != null ? getFileName(filePath) : "";
          Notification notification =
            getNotificationBuilder()
              .setContentText(name)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          // Same id as the foreground notification, so the progress bar replaces it in place.
          notificationManager.notify(R.id.audio_download_notification,
              notification);
        }
      } else if ("com.garvevik.scary.FileDownloader.broadcast.CANCELLED"
          .equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((uri != null) && (uri.length() > 0)
            && (isCurrent || cacheMap.hasItem(uri))) {
          // The status is set for any matching URL, but only a tracked download lowers the count.
          cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
          if (isPendingDownload(uri)) {
            removePendingUrl(uri);
            onDownloadFinished();
          }
        }
      } else if ("com.garvevik.scary.FileDownloader.broadcast.ERROR"
          .equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if ((uri != null) && (uri.length() > 0)
            && (isCurrent || cacheMap.hasItem(uri))) {
          cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
          String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          // A non-empty message goes out with the URL; otherwise the message-less broadcastError
          // is used.
          if ((message != null) && (message.length() > 0)) {
            Intent errorIntent = new Intent();

            errorIntent.setAction(BROADCAST_ERROR);
            errorIntent.addCategory(CATEGORY_DEFAULT);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
            errorIntent.putExtra(EXTRA_FILE, uri);

            broadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          if (isPendingDownload(uri)) {
            removePendingUrl(uri);
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * Receiver for AudioCacheSaver broadcasts.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Acts only on broadcasts naming the file in savingFileName; each outcome clears it and then
     * loads a queued file, if one is waiting.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvevik.scary.AudioCacheSaver.broadcast.SAVED"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(savingFileName)) {
          // Stamping lastSaveTime makes hasChangedSinceSave false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.garvevik.scary.AudioCacheSaver.broadcast.CANCELLED"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.garvevik.scary.AudioCacheSaver.broadcast.ERROR"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receiver for AudioCacheLoader broadcasts.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * A LOADED broadcast with MERGE_AND_DELETE goes to mergeCache; a plain one is used only when
     * it names the current file.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvevik.scary.AudioCacheLoader.broadcast.LOADED"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName == null) || (fileName.length() <= 0)) {
          return;
        }

        if (intent.getBooleanExtra(
            "com.garvevik.scary.extra.MERGE_AND_DELETE", false)) {
          if (mergeCache(fileName)) {
            // Marks the merged map as changed, so the next saveIfModified writes it under the
            // current file.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        } else if (fileName.equals(currentFileName)) {
          // Adopts the map now registered under the name; if none is registered, switchCacheFile
          // creates a fresh map and starts another load.
          switchCacheFile(fileName, true);
          if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
          loadingFileName = "";
        }
      } else if ("com.garvevik.scary.AudioCacheLoader.broadcast.CANCELLED"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if (
          "com.garvevik.scary.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
              .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // A missing file asked for as a merge is only flagged as not found, with no error
        // broadcast.
        if (intent.getBooleanExtra(
            "com.garvevik.scary.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else if ((fileName != null) && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.garvevik.scary.AudioCacheLoader.broadcast.ERROR"
          .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // Errors from merge loads are not reported; other errors are reported only for the file
        // being loaded.
        if (!intent.getBooleanExtra(
            "com.garvevik.scary.extra.MERGE_AND_DELETE", false)
            && (fileName != null) && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Receiver for AudioCacheUpdater broadcasts.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * SAVED means the updater recorded a download in a cache file that is not current; the
     * DOWNLOADED broadcast is sent either way, and a tracked download also ends its count.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvevik.scary.AudioCacheUpdater.broadcast.SAVED"
          .equals(action)) {
        String key = intent.getStringExtra("com.garvevik.scary.extra.KEY");
        if ((key != null) && (key.length() > 0)) {
          String filePath =
              intent.getStringExtra("com.garvevik.scary.extra.PATH");

          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore
              }
            }
          }

          if (isPendingDownload(key)) {
            removePendingUrl(key);
            broadcastDownloaded(key, filePath);
            onDownloadFinished();
          } else {
            broadcastDownloaded(key, filePath);
          }
        }
      } else if ("com.garvevik.scary.AudioCacheUpdater.broadcast.CANCELLED"
          .equals(action)) {
        String key = intent.getStringExtra("com.garvevik.scary.extra.KEY");
        // Cancelled or failed updates only end tracking; nothing is broadcast for them.
        if (((key != null) && (key.length() > 0)) && (isPendingDownload(key))) {
          removePendingUrl(key);
          onDownloadFinished();
        }
      } else if ("com.garvevik.scary.AudioCacheUpdater.broadcast.ERROR"
          .equals(action)) {
        String key = intent.getStringExtra("com.garvevik.scary.extra.KEY");
        if (((key != null) && (key.length() > 0)) && (isPendingDownload(key))) {
          removePendingUrl(key);
          onDownloadFinished();
        }
      }
    }
  }
}
