package com.garvevik.scary;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity that lists the tracks of a playlist and plays them through the audio service.
 */
public class Audio93780 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /* Constants ----------------------------------------------------------------------------------*/

    private static boolean debugFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the current theme is the material one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Lowercases the fixed label and appends a suffix, so the result is always soundboard_event.
     */
    private static String getEventName() {
        String objectName = "Soundboard";
        return objectName.toLowerCase() + "_event";
    }

    /* Instance Data ------------------------------------------------------------------------------*/

    private String statusText;
    /**
     * Set when audioConnection connects and reset to null only in onDestroy, so it stays null
     * until the first bind completes; most handlers null-check it for that reason.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each start/stop pair registers the receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onServiceDisconnected or the unbind in onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection; where it is null, the context menu actions reach
     * AudioCacheService by starting it with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; the receivers are registered on it in onStart, so it must exist before
     * the first onStart, which the lifecycle order guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task runs at a time: syncCache starts a new one only when this is null or
     * FINISHED, and onStop cancels it and nulls it.
     */
    private Audio93780.CacheSyncTask cacheSyncTask;

    /* Track Info */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView; onSaveInstanceState reads it
     * from the live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text that dialog 2 shows; showTrackInfo or the GotInfoAction callbacks
     * fill them, and they are saved and restored across recreation so a reopened dialog shows the
     * same info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null means a fetch is under way. It is saved as a
     * parcelable so that, after recreation, onCreate knows a fetch was pending and reloads the
     * playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for the track info; cancelled when progress dialog 3 is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a URL equal to this as not new, so dialog 3 then shows empty metadata
     * instead of fetching again; volatile, so a value written on another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than straight from the
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate sets it false.
     */
    private boolean playbackPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, which is the
     * window of a configuration change; onDestroy and onUserLeaveHint leave playback running while
     * it is set.
     */
    private boolean retainedInstance;

    /* GUI Elements */
    protected RecyclerView recyclerView; // the list holding items in the play list
    protected LinearLayoutManager layoutManager;  // the layout manager for the recyclerView
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;  // flag whether to start progress when the refresh action is ready

    private boolean needRefreshAction; // whether the refresh action is shown
    /**
     * True while dialog 2 should be showing; onPrepareDialog fills the dialog only when it is set,
     * and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the list; onServiceConnected may swap in the service's own instance
     * when both are the same list, and the playlist receiver replaces it with the manager's loaded
     * or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheService playlistLoader;
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current by the progress and broadcast handlers the first
     * time they need it.
     */
    private TextView currentTimeView;
    private TextView titleView; // shows the status text
    /**
     * Updated from onToolbarSwatchReady only when a real color, not -1, arrives.
     */
    private int toolbarColor;

    /**
     * Index of this class in the activity_000_classes array, -1 until onCreate finds it; the share
     * actions pass it to ActivityLabels.getName as a fallback label.
     */
    int activityIndex = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private int pendingRequestCode = -1; // storage permission request code
    /**
     * Playlist index of the item that the pending ringtone action applies to, or -1.
     */
    private int pendingItemId = -1; // permission request item id
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM; // type of audio stream
    /**
     * One toast is kept and reused with setText, so a quick series of repeat-mode messages
     * replaces the text shown rather than stacking new toasts.
     */
    private Toast toast = null; // toast pop-up
    private int defaultFlagsX = 0xdfffffff;
    private int defaultFlagsY = 0xdfffffff;
    /**
     * serviceBound is set once the connection arrives, serviceBinding as soon as bindService is
     * called; onStart checks both so it never issues a second bind, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmMenuEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareMenuEnabled = false;
    /**
     * False, so onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;
    /**
     * Visibility that the blink runnable applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; background callbacks use it to touch dialogs and fields on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /* Service Connections */

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles the two playlists: if the service already holds a non-empty list that isSame
        // as ours, the activity adopts the service's instance so both share one current index and
        // state, and the adapter is pointed at it; if the service holds none or an empty one, it
        // is given ours. A different non-empty list in the service is left alone.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSame(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.state = 1;
                        audioService.setOnHold(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.state = 1;
                    audioService.setOnHold(false);
                }
                // A requested auto-play track wins over the generic pending start at track 0; both
                // flags are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playbackPending = false;
                } else if (playbackPending) {
                    playTrack(0);
                    playbackPending = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Moves the service onto the shared cache file: an open different file is saved and
            // closed before switching, no open file name switches with true, and no loaded cache
            // map switches with false.
            cacheBound = true;

            // switch the cache service to the shared cache file
            final String defaultCacheFile = "audio_cache.dat";
            if (defaultCacheFile.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!defaultCacheFile.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCacheFile(defaultCacheFile, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.switchCacheFile(defaultCacheFile, false);
                        }
                    }
                } else {
                    cacheService.switchCacheFile(defaultCacheFile, false);
                }
            }

            // merge this activity's own cache file into the shared one
            final String activityCacheFile = "Audio93780_cache.dat";
            // Merging this activity's file is skipped once isMarkedNotFound reports it, and also when
            // it is the file the service has open, so a file is never merged into itself. The work
            // is handed to AudioCacheLoader through startService.
            if (activityCacheFile.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFile)
                    && !activityCacheFile.equals(cacheService.currentFileName)) {
                Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.garvevik.scary.extra.FILENAME", activityCacheFile);
                mergeIntent.putExtra("com.garvevik.scary.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }
            // Runs here because syncCache needs cacheService set; with the playlist already built
            // in onCreate, this starts the first reconciliation of cache states.
            syncCache();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // playlistLoader is cleared together with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /* Toggles the visibility of the current time view. */

    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        // Each run shows or hides the time view and flips the flag, so successive runs make it
        // blink; while the view is null the flag is left as it is.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // flip it for next round
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            // Returning here also ends the one-second repost loop, so it has to be posted again to
            // resume.
            if (audioService == null) return; // short circuit
            if (seekBar == null) return; // short circuit
            // A position of -1 still goes to the seek bar, while the label then shows 0:00 instead
            // of a formatted time.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    String curTime = TimeFormatter.format(seekPosition);
                    currentTimeView.setText(curTime);
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // repost this runnable if we're still playing
            if (audioService.isPlaying()) {
                // postDelayed on the view runs the next update on the main thread one second
                // later; once the service stops playing, no repost happens and the updates stop.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Howl, artist Wolf, no album, year 1999
     * gives Howl (Wolf, 1999); a remote item adds a space and its address. Without a title the
     * address alone is used, and a null item or one with neither gives an empty identifier, which
     * is still wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String identifier = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String desc = title;
                // append the artist, album and year if there are any
                String band = item.artist;
                boolean b_band = (band != null && band.length() > 0);
                String album = item.album;
                boolean b_album = (album != null && album.length() > 0);
                String year = item.year;
                boolean b_year = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, with a comma and space between the parts present.
                if (b_band || b_album || b_year) {
                    desc += " (";
                    if (b_band) {
                        desc += band;
                        if (b_album) {
                            desc += ", ";
                            desc += album;
                        }
                        if (b_year) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (b_album) {
                        desc += album;
                        if (b_year) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (b_year) {
                        desc += year;
                    }
                    desc += ")";
                }

                // Remote items also carry their address, so the recipient of the share can open
                // the stream itself.
                if (item.isRemote()) { // also add the address
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }

                identifier = desc;
            } else { // no title? Use the address if we have one
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    identifier = item.uri;
                }
            }
        }
        // The identifier fills the placeholder of the listening_to resource, so the result is that
        // sentence even when the identifier is empty.
        return getString(R.string.listening_to, identifier);
    }

    /**
     * Stores the code and item first, because the dialog and the system permission answer come
     * back asynchronously and read them. With the permission held, codes 1 to 3 call setAsSound
     * with ringtone, notification or alarm type, and the pending state is cleared; any other code
     * does nothing. Otherwise it either shows a rationale dialog or requests the permission
     * directly, with the code as the request code.
     */
    private void handleStoragePermission(int code, final int itemId) {
        pendingRequestCode = code;
        pendingItemId = itemId;

        // check if we have permission to write to storage
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (result) {
            case PackageManager.PERMISSION_GRANTED: {
                switch (pendingRequestCode) {
                    case 1:
                        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                        break;
                }
                // The action has run, so nothing is left for onRequestPermissionsResult or
                // onActivityResult to resume.
                pendingRequestCode = -1;
                pendingItemId = -1;
                break;
            }

            case PackageManager.PERMISSION_DENIED:
            default: {
                // The platform answers true when the user has denied the permission before without
                // choosing not to be asked again; then an explanation comes first, and OK leads to
                // the system request while Cancel or dismissal drops the pending action.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // show system dialog to get permission
                                    ActivityCompat.requestPermissions(Audio93780.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    }, new Dialog.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
                } else {
                    // no explanation necessary
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
                }
                break;
            }
        }
    }

    /**
     * Asks the playlist manager service to load Audio93780_playlist.json, passing a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast on
     * playlistReceiver. Callers pass one day or 0.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent("com.garvevik.scary.Audio93780.PlaylistManager.action.LOAD", null, this, Audio93780_PlaylistManager.class);
        loadIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.FILENAME", "Audio93780_playlist.json");
        loadIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows stream info for a live item: it clears the fetch state, then on the main thread closes
     * progress dialog 3, fills the track info fields and opens dialog 2. Artist, album and year
     * are blanked, so only the title, stream status and description sections appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String sep = System.getProperty("line.separator");
                    // Null metadata, or the very object that empty() returns, counts as no
                    // metadata; then only the item title is shown and the stream status section is
                    // hidden because its text is empty.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the heading becomes the item title, a blank line and
                        // the song, separated by the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // A status of 0 counts as offline and any other value as online; the lines
                        // that follow add current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        boolean online = metadata.status != 0;
                        String status = online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += status;
                        trackInfoShoutcast += sep;
                        status = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += status;
                        trackInfoShoutcast += sep;
                        status = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += status;
                        trackInfoShoutcast += sep;
                        status = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += status;
                        trackInfoShoutcast += sep;
                        status = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast += status;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores its name under
     * REPEAT_MODE, where loadRepeatMode reads it back, so the choice outlives the activity. A null
     * or empty message shows no toast, which is how the options menu path stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // and save it
        SharedPreferences prefs = getSharedPreferences("com.garvevik.scary.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference before returning, so a getRepeatMode call right
                // after already sees the new mode.
                editor.commit();
            }
        }

        // and display the new mode to the user
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument, while
     * back or a touch outside reaches only the cancel listener; callers clear their pending state
     * in both the negative and the cancel case.
     */
    private void showConfirmDialog(String message, final Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        if (builder != null) {
            dialog = builder.create();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * A null URL or one equal to lastBadHtml returns false.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! (url.equals(lastBadHtml));
    }

    /**
     * Taken when writing system settings is not allowed yet. OK opens the system screen for this
     * package with request code 50, and onActivityResult picks the action up again from the stored
     * pending values, which is why they are saved before the dialog is shown.
     */
    private void handleSettingsPermission(int code, final int itemId) {
        pendingRequestCode = code;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Launch the settings app for this package
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.scary"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new Dialog.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * The text is kept in statusText so it can be saved and shown again after recreation;
     * titleView is looked up lazily because playTrack and onStop drop the cached view.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter and returns without doing
     * anything when there is none, for example an out-of-range index. The playlist is then handed
     * to the service and a play intent with TRACK_INDEX is sent through startService, so playback
     * continues beyond the binding; if not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioItem item = null;
        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(i);
        }

        if (item == null) return; // short circuit

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.state = 1;
            audioService.setOnHold(false);

            // The action string comes from the service object itself, so the intent targets
            // whatever action that service class expects.
            Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("com.garvevik.scary.extra.TRACK_INDEX", i);

            startService(playServiceIntent);

            // clear the cached title view
            titleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(playServiceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int itemId, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist present, the item found, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the type, and reports back
        // through RINGTONE_SET or ERROR broadcasts.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the
                // could-not-get-selected-item toast below.
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // can't save live streams as ringtones or notification sounds
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without a phone radio cannot take a ringtone, but notification and alarm
                // sounds are still allowed.
                if (! isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.garvevik.scary.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.garvevik.scary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.garvevik.scary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three supported RingtoneManager types to their display names; any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameResId);
    }

    /* Browse Interface Implementation ----------------------------------------*/

    /*
     * Handles taps on items in the recycler view
     */

    @Override public void onItemClick(int positionInList) {
        // Negative positions, such as the -1 that RecyclerView uses for no position, are ignored.
        if (positionInList < 0) return; // short circuit

        playTrack(positionInList);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Builds the context menu for an item of the list.
     */

    @Override public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // The group id encodes the action and the item id carries the playlist index, which
        // onContextItemSelected decodes; an invalid index builds no menu. The ringtone entry is
        // added only on devices with a phone radio, matching the check in setAsSound.
        if (playlist == null || ! playlist.isValidIndex(itemId)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (isCellularPhone()) {
                menu.add(1,
                        itemId,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(2,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4,
                    itemId,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /* AndromoActivity Overrides ----------------------------------------------*/

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio93780_activity_title); }

    @Override protected String getActivityTypeForAnalytics() { return "Soundboard"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The same resource array is searched in onCreate to find activityIndex.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() { return false; }

    /**
     * Up navigation to the parent is offered only under the material theme.
     */
    @Override protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    /* Activity Overrides -----------------------------------------------------*/

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // handleSettingsPermission. Example: picking notification sound on item 4 stores 2 and 4;
        // if the user allowed the change, handleStoragePermission(2, 4) continues the chain,
        // otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // if we have a pending action, do that
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Prev and next go to the service when it holds
     * this playlist, and otherwise only move the local selection and redraw the list; repeat
     * cycles through the modes with a toast, and shuffle changes no state.
     */
    @Override public void onClick(View view) {
        if (view == null) return; // short circuit

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.state = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play request asks for track 0.
                intent.putExtra("com.garvevik.scary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvevik.scary.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist compares only the playlists, so a paused or stopped service on
            // this list still takes the request.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving and announcing each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id of a context menu choice and applies it to the playlist index in the
     * item id. Handled groups return true; an item id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item first because onPrepareDialog for dialog 3 starts the fetch from
        // pendingItem.
        if (groupId == 6) {
            // show the track info of the selected item
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first and external storage second, so
                    // handleSettingsPermission may return here through onActivityResult before
                    // handleStoragePermission runs.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        handleSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        handleSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        handleSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            // An empty description falls back to the activity's label in the same
                            // listening_to sentence.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityLabels.getName(this, activityIndex))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 11 downloads a cacheable, non-live item and plays it when ready. The play
            // intent carries the index, playlist id, manager prefix, title and a pending intent
            // that reloads the playlist file; it is wrapped in a PendingIntent with a fresh
            // request code from RequestCodes.next, so separate requests do not collapse into one
            // pending intent.
            case 11:
                // download the item and play it when it is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.garvevik.scary.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.scary.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvevik.scary.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garvevik.scary.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.garvevik.scary.extra.PLAYLIST_MANAGER_PREFIX", Audio93780_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.scary.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio93780_PlaylistManager.createLoadIntent(this, "Audio93780_playlist.json");
                        playIntent.putExtra("com.garvevik.scary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is requested by starting AudioCacheService
                            // with an intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garvevik.scary.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvevik.scary.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garvevik.scary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvevik.scary.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without autoplay, through the bound service if present or by
            // intent otherwise.
            case 12:
                // download the item without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.garvevik.scary.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvevik.scary.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garvevik.scary.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvevik.scary.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.scary.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.garvevik.scary.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.scary.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both just play the chosen item.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the item is its current one, so choosing them on another row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.state = 1;
                    audioService.setOnHold(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.state = 1;
                    audioService.setOnHold(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 releases the player first when the item is the one the service is on, then
            // removes its cache entry; for other items the entry is removed only when the cache
            // service is bound. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.state = 1;
                        audioService.setOnHold(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.removeItem(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.removeItem(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the downloaded file, through the bound service or by intent
            // otherwise.
            case 19:
                // delete the downloaded file of the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.garvevik.scary.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvevik.scary.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, finds this activity's index, restores saved state, reads the auto-play
     * extra, then gets the playlist by one of three paths: waiting on a busy manager, loading the
     * saved file, or building it from resources. Volume keys, the banner ad and the display
     * rotation are set up last.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93780_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find our activity index from our position in the list of activity classes
        if (activityIndex == -1) {
            // Example: package com.garvevik.scary plus a dot plus entry Audio93780 matches the
            // class name, and that entry's position becomes activityIndex.
            String thisClassName = getClass().getName();
            String fullClassName = getPackageName();
            fullClassName += ".";
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0, len = classNames.length; i < len; i++) {
                String className = fullClassName + classNames[i];
                if (className.equals(thisClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean readPending = false;
        // Keys match those written in onSaveInstanceState; a missing key yields false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            readPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText also puts the restored text into the title view.
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false); // true if we came here from a notification
        }

        // load the playlist
        playbackPending = false;
        // While the manager is already loading or expanding, no second request is sent; the list
        // is set up when its broadcast arrives. Only a fresh start recomputes the expandable
        // flags, since restored state already holds them.
        if (Audio93780_PlaylistManager.isLoadingOrExpanding(this)) {
            // the playlist manager is busy; the list is set up when it reports back
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio93780_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload at once if we are showing or getting the track info
                long maxAge = 1000 * 60 * 60 * 24; // one day
                // With track info on screen or being fetched, the age limit is 0 so the file load
                // does not rely on an older saved copy.
                if (showingTrackInfo || readPending) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable list is built from four parallel resource arrays of files,
                // titles, descriptions and types, with a fixed id, the current modes and this
                // class as owner, then shown at once through refreshList.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio93780/playlist_0";
                playlistBuilder.expanderState = Playlist.Builder.ExpanderState.NOT_EXPANDABLE; // this playlist does not use the expander
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio93780_track_files);
                String[] titles = res.getStringArray(R.array.Audio93780_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio93780_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio93780_track_types);
                playlistBuilder.setTracks(files, titles, descriptions, trackTypes);
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show banner ad if we should
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.showBanner(this, adLayout);

        // cache the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog whose inflated view is kept in
     * trackInfoView, and 3 is an indeterminate progress dialog. The platform creates each id once
     * until removeDialog and calls onPrepareDialog on every show, so the content is filled there
     * instead.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // no result can open dialog 2 afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item stays only when showShareAction is set. The refresh item stays only when
     * needRefreshAction is set, and is kept in refreshMenuItem so showRefreshMenu can expand it; a
     * progress request made before the menu existed is applied now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // if we are showing the share action in the action bar, show it always with the share icon
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // get the refresh menu if we need it
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        // After a delayed ad load the banner is shown again in the same layout as in onCreate.
        super.onDelayedAdLoad();

        // show banner ad if we should
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.showBanner(this, adLayout);
    }

    /**
     * Stops playback on a real destroy but not on a configuration change, cancels any info fetch
     * and drops the service reference.
     */
    @Override public void onDestroy() {
        // stop playback unless the activity is only being recreated
        if (audioService != null && ! retainedInstance) {
            if (audioService.isPlaying()) {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat options apply the mode silently, refresh saves the scroll position and re-expands
     * the list, and share builds a listening_to sentence. Returns true when handled here,
     * otherwise the superclass's answer.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio93780.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String title = "";
                String identifier = "";
                if (audioService != null && audioService.hasCurrentTrack()) { // get the current track of the service
                    String nowPlaying = audioService.getNowPlayingText();
                    // The now-playing text is skipped when it equals the no_track string, so no
                    // listening to sentence is built for an idle service.
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)) ) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else { // get the currently selected track
                    // Without a current service track, the list's own selection is described, if
                    // there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeItem(currentItem);
                    }
                }

                // if nothing is selected or current, share the name of the activity
                if (title.length() == 0) {
                    identifier = ActivityLabels.getName(this, activityIndex);
                    identifier = getString(R.string.listening_to, identifier);
                } else {
                    identifier = title;
                }

                // create a share intent and execute it
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, identifier);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen is left, but not when the rotation has changed. Example:
     * created at rotation 0, rotated to 90; onPause sees 90, unequal to 0, and lets playback go
     * on.
     */
    @Override public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation) { // don't stop for rotation
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Saving the scroll position here lets refreshList restore it later; retainedInstance is
        // reset so only a following configuration change can set it again.
        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * For dialog 2 it fills each section from the track info fields; for dialog 3 it starts the
     * fetch for pendingItem. Live streams use MetadataFetcher unless their URL matches
     * lastBadHtml, assets use AssetInfoTask on an asset file descriptor, and other items use
     * StreamInfoTask.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    TextView subviewText = null;
                    View subviewHeading = null;
                    View subviewLine = null;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = "";
                        // An empty or missing title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    subviewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    subviewLine = trackInfoView.findViewById(R.id.artist_line);
                    subviewText = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown or set to GONE together, so
                    // a missing value leaves no empty space in the dialog.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.VISIBLE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.VISIBLE);
                        }
                        if (subviewText != null) {
                            subviewText.setText(trackInfoArtist);
                            subviewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.GONE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.GONE);
                        }
                        if (subviewText != null) {
                            subviewText.setVisibility(View.GONE);
                        }
                    }

                    subviewHeading = trackInfoView.findViewById(R.id.album_heading);
                    subviewLine = trackInfoView.findViewById(R.id.album_line);
                    subviewText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.VISIBLE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.VISIBLE);
                        }
                        if (subviewText != null) {
                            subviewText.setText(trackInfoAlbum);
                            subviewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.GONE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.GONE);
                        }
                        if (subviewText != null) {
                            subviewText.setVisibility(View.GONE);
                        }
                    }

                    subviewHeading = trackInfoView.findViewById(R.id.year_heading);
                    subviewLine = trackInfoView.findViewById(R.id.year_line);
                    subviewText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.VISIBLE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.VISIBLE);
                        }
                        if (subviewText != null) {
                            subviewText.setText(trackInfoYear);
                            subviewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.GONE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.GONE);
                        }
                        if (subviewText != null) {
                            subviewText.setVisibility(View.GONE);
                        }
                    }

                    subviewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subviewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    subviewText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.VISIBLE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.VISIBLE);
                        }
                        if (subviewText != null) {
                            subviewText.setText(trackInfoShoutcast);
                            subviewText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.GONE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.GONE);
                        }
                        if (subviewText != null) {
                            subviewText.setVisibility(View.GONE);
                        }
                    }

                    subviewHeading = trackInfoView.findViewById(R.id.description_heading);
                    subviewLine = trackInfoView.findViewById(R.id.description_line);
                    subviewText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.VISIBLE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.VISIBLE);
                        }
                        if (subviewText != null) {
                            subviewText.setText(trackInfoDescription);
                            subviewText.setVisibility(View.VISIBLE);

                            // restore the scroll position of the track info
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the view has laid out the new
                                // text.
                                scrollView.post( new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    } else {
                        if (subviewHeading != null) {
                            subviewHeading.setVisibility(View.GONE);
                        }
                        if (subviewLine != null) {
                            subviewLine.setVisibility(View.GONE);
                        }
                        if (subviewText != null) {
                            subviewText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        // A URL recorded in lastBadHtml is not fetched again; the dialog then
                        // shows the item with empty metadata.
                        if (isNewHtml(url)) {
                            pendingItem = item;
                            MetadataFetcher fetcher = new MetadataFetcher(new Audio93780_StreamInfoListener(this, item));
                            trackInfoTask = fetcher;
                            fetcher.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        // The callbacks may come from a background thread, so they post to the
                        // handler. Success copies title, album, artist and year from the result
                        // and the description from the item, clears the stream status text and
                        // opens dialog 2; failure clears everything and only closes the progress
                        // dialog.
                        GotInfoAction action = new GotInfoAction() {
                            @Override public void onGotTrackInfo(final AudioItem item, final AndroidAudioInfo info) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = info.title;
                                            trackInfoDescription = item.description;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoScrollY = 0;
                                            trackInfoShoutcast = null;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            trackInfoTask = null;
                                            pendingItem = null;
                                        }
                                    });
                                }
                            }

                            @Override public void onError(final String error) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = null;
                                            trackInfoDescription = null;
                                            trackInfoAlbum = null;
                                            trackInfoArtist = null;
                                            trackInfoYear = null;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = false;
                                            trackInfoTask = null;
                                            pendingItem = null;
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(item, action);
                            trackInfoTask = infoTask;

                            // open the track from the assets, inside the playlist folder if it has one
                            String fileFolder = playlist.folder;
                            String filePath = item.uri;
                            if (fileFolder != null && ! "".equals(fileFolder)) {
                                filePath = fileFolder + "/" + filePath;
                            }
                            try {
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                infoTask.execute(fd);
                            } catch (IOException ioe) {
                                // A failed open clears the fetch state and closes progress dialog
                                // 3 on the main thread.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(item, action);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after state was lost, the progress dialog
                    // is just closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry that matches the current mode, with OFF as the default.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Permission Utilities -------------------------------------------------*/

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps request codes 1 to 3 to the three sound types and acts only when the first result
        // is granted; grantResults can be empty when the request was interrupted. The pending
        // state is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here: EXPANDED status runs the expansion again and
        // SAVED reloads the file with a one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio93780_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    long maxAge = 1000 * 60 * 60 * 24; // one day
                    loadPlaylistFile(maxAge);
                    break;
                default:
                    break;
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this only when the activity is recreated for a configuration change,
        // so the flag marks that window for onDestroy.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while dialog 2 is showing, so otherwise the key is left out and onCreate uses 0.
     */
    @Override public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // pendingItem goes in only when set, so a missing key on restore means no fetch was under
        // way.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        super.onStart();

        // Re-read each time the screen starts, so a player choice changed elsewhere takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the soundboard service
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.garvevik.scary.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.garvevik.scary.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);  // BIND_AUTO_CREATE starts the service if it's not running
        }

        // bind to the cache service
        if (! cacheBound) {
            bindService(new Intent("com.garvevik.scary.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.scary.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.scary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.scary.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.scary.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.scary.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // register with the local broadcast
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.scary.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.scary.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            // register with the local broadcast
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            // register with the local broadcast
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync task, unbinds both services, unregisters the receivers, drops cached views and
     * stops the refresh progress.
     */
    @Override public void onStop() {
        super.onStop();

        // before we leave make sure the playlist is saved
        if (playlistExpandable && ! Audio93780_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress counts too, because bindService has already registered the
        // connection and it must be released.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override protected void onToolbarSwatchReady(int swatchColor, int swatchId) {
        // A value of -1 means no color came, and the last color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override protected void onUserLeaveHint() {
        // Leaving through Home or a similar action stops playback, except during a configuration
        // change.
        if (audioService != null) {
            if (! retainedInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, Audio93780.this, audioService.getClass()));
                }
            }
        }
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Utilities ----------------------------------------------------------------*/

    private void expandPlaylist() {
        // start the manager to expand the list
        Intent expandIntent = new Intent("com.garvevik.scary.Audio93780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93780_PlaylistManager.class);

        // Stores an empty playlist shell with id, type, modes and owner in the manager through
        // setPlaylist, then starts expansion from the four resource arrays with
        // save-after-expanding set. The result comes back as PLAYLIST_EXPANDED, and the refresh
        // item shows progress until hideRefreshMenu runs.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio93780/playlist_0";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio93780_PlaylistManager.setPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93780_track_files);
        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93780_track_titles);
        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93780_track_descriptions);
        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93780_track_types);
        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.FILENAME", "Audio93780_playlist.json");
        expandIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * Attaches an adapter the first time and afterwards only swaps in the new playlist, then
     * restores the saved scroll position and starts a cache sync. A pending auto-play or pending
     * start only plays when the service is stopped, or paused on another list. Example:
     * AutoPlayTrack 2 while the service plays this list leaves playback alone and still resets
     * autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return; // short circuit

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // if this is not the service playlist and we're playing, don't interrupt
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playbackPending) {
                // if this is not the service playlist and we're playing, don't interrupt
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag left to clear.
                return;
            }
            playbackPending = false;
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player, once
     * both the cache service and the playlist are there.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** Forgets the track info shown last. */
    void clearTrackInfoCache() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** Readies new track info for dialog 2: the fetch is over, and the text starts at the top. */
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /** Shows the track info title in dialog 2's view, when the view is there. */
    void updateTrackInfoText() {
        if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
        }
    }

    /*
     * Hands the new playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean sameList;
                // With a separate instance, ten fields are compared one by one; a null current
                // list fails the instanceof test and counts as different.
                if (current != servicePlaylist) {
                    // compare with the current playlist field by field
                    sameList = current instanceof Playlist
                            && ObjectUtils.areEqual(servicePlaylist.type, current.type)
                            && ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.areEqual(servicePlaylist.title, current.title)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.description, current.description)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.sourceId, current.sourceId)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.ownerId, current.ownerId);
                } else {
                    sameList = true;
                }
                if (! sameList) {
                    // The service's current track is carried over only when the service's list
                    // isSame as the new one; otherwise the new list is not handed over at all.
                    if (! servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is searched again when the service has none or its item at that
                    // index is not the item it is actually on: first by equals, then by URI
                    // ignoring case. Example: the service is on A.MP3 and the new list has a.mp3
                    // at 3 with other metadata; equals fails, the URI match gives 3, and 3 becomes
                    // current.
                    if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // find the service's current item in the new playlist
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback position is copied whenever the service has a playlist,
                // so the hand-over keeps it.
                newPlaylist.position = audioService.getPlaylistPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.state = 1;
        }
    }

    /**
     * loadRepeatMode returns a stored or default mode whenever it gets a preferences object, so
     * the fallbacks to the playlist, the service and OFF apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The local starts at SEQUENTIAL, so that is the mode returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by saveScrollPosition from this activity's own
     * preferences, 0 if none was saved, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name, which setRepeatMode
     * avoids by storing name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.garvevik.scary.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible == RecyclerView.NO_POSITION) {
                firstItemVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSame as ours, whether or not audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSame(servicePlaylist);
        }
        return playing;
    }

    /* Permission Utilities -------------------------------------------------*/

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android M; on older versions writing settings needs
        // no runtime grant, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /*
     * Returns whether the device has phone / cellular capability.
     * Returns true if this is a phone or we can't tell, false otherwise.
     */

    private boolean isCellularPhone() {
        // PHONE_TYPE_NONE means no phone radio, as on many tablets; when no telephony manager is
        // returned the device is treated as a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;

        if (manager != null) {
            phoneType = manager.getPhoneType();
        } else {
            // can't get the phone type; assume it is a cell phone
            return true;
        }
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount counts here, while CacheSyncTask also accepts a read-only one.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu has not been inflated yet, the request is remembered and onCreateOptionsMenu
     * expands the item later.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressWhenReady = true; // wait for menu to be inflated
        }
    }

    /**
     * The request flag is also cleared, so a later menu inflation does not start progress again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager answers with PLAYLIST_SAVED, which the playlist receiver ignores.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through setPlaylist, not through the intent, so
        // it must be set before the service starts.
        Intent saveIntent = new Intent("com.garvevik.scary.Audio93780.PlaylistManager.action.SAVE", null, this, Audio93780_PlaylistManager.class);
        saveIntent.putExtra("com.garvevik.scary.PlaylistManager.extra.FILENAME", "Audio93780_playlist.json");
        Audio93780_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /* Broadcast Receivers ----------------------------------------------------------------------*/

    /*
     * Broadcast receiver for the SetRingtoneService broadcasts
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.garvevik.scary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.scary.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Playlist manager receiver
     *
     * Broadcast receiver that handles the playlist manager's broadcasts
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, keep
         * the current repeat and shuffle modes, sync it into the service and refresh the list;
         * LOADED also saves it. NOT_LOADED falls back to expansion from the resource arrays, and
         * an ERROR with status ERROR_EXPANDING stops the refresh progress.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncServicePlaylist = false;
                Playlist.RepeatMode repeatMode = null;
                Playlist.ShuffleMode shuffleMode = null;

                // only update the service if it has no playlist or has this one
                if (audioService != null) {
                    // Decided before playlist is replaced, because it compares the service's list
                    // with the old one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)) {
                        syncServicePlaylist = true;
                    } else {
                        syncServicePlaylist = false;
                    }
                }
                // The modes are read before the new list replaces the field, so the loaded file's
                // own modes are overwritten by the current ones.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93780_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio93780.this.syncPlaylist(playlist);

                    // the list is now loaded, so refresh it and save
                    refreshList();
                    // Saving straight after a load writes the list back to the file right away.
                    savePlaylist();

                    // sync the audio service playlist
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.state = 1;
                    }
                }
            } else if ("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist(); // if we couldn't read the playlist from a file, make one from the arrays
            } else if ("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServicePlaylist = false;
                Playlist.RepeatMode repeatMode = null;
                Playlist.ShuffleMode shuffleMode = null;

                // only update the service if it has no playlist or has this one
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)) {
                        syncServicePlaylist = true;
                    } else {
                        syncServicePlaylist = false;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93780_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio93780.this.syncPlaylist(playlist);

                    refreshList();

                    // sync the audio service playlist
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.state = 1;
                    }
                }
                // Runs whether or not a new playlist came back, so progress stops in both cases.
                hideRefreshMenu(); // the expand is complete
            } else if ("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.garvevik.scary.Audio93780.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.garvevik.scary.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * AudioCacheServiceReceiver
     *
     * Broadcast receiver for the AudioCacheService broadcasts
     */
    @SuppressWarnings({ "unused" })
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * AudioServiceReceiver
     *
     * Broadcast receiver that handles the audio service's state, position and error broadcasts
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws the
         * list, POSITION_CHANGED moves the seek bar and time label when the bar exists, and ERROR
         * shows the message as status text.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return; // short circuit to avoid activity
            }

            if ("com.garvevik.scary.broadcast.STATE_CHANGED".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.scary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("com.garvevik.scary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.format(position);
                        currentTimeView.setText(currentTime);
                    }
                }
            } else if ("com.garvevik.scary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvevik.scary.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvevik.scary.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvevik.scary.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /* Cache Actions -----------------------------------------------*/

    /*
     * Synchronizes the cache states of the playlist items with the cached files and the player.
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio93780 activity;

        @Override protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads activity.playlist, cacheService and audioService
         * directly, so activity must be set before execute. Only items for which hasItem
         * is true have their cache state checked. A pinned item whose file is gone is unpinned. A
         * DOWNLOADED item is pinned when its file exists and reset to NONE when it does not. A
         * read-only mount still counts as storage, because only file existence is tested. Returns
         * true when any state changed.
         */
        @Override protected Object doInBackground(Object... params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // check storage
                boolean hasStorage = false;
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because the task only tests whether files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    hasStorage = true;
                }

                // Read once per run rather than once per item.
                boolean hasWifi = ConnectivityChecker.isOnWifi();  // cache this once

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem serviceItem = null;
                    // For another list an empty item is used, so no row is treated as the
                    // service's current one.
                    if (sameList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int itemsCount = activity.playlist.size();
                    for (int listIndex = 0; listIndex < itemsCount; listIndex++) {
                        // cancel(true) from onStop makes this check end the loop early.
                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean sameURI = false;
                            if (serviceItem != null && playlistItem.uri != null && serviceItem.uri != null) {
                                // Compares the file names that getFileName extracts from both
                                // URIs, ignoring case.
                                String fileName = AudioItem.getFileName(playlistItem.uri);
                                sameURI = fileName.equalsIgnoreCase(AudioItem.getFileName(serviceItem.uri));
                            }

                            // update the download state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) { // if pinned and the file is not on the disk, un-pin it
                                    boolean fileExists = false;
                                    if (hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(uri));
                                        fileExists = file != null && file.exists();
                                    }
                                    if (! fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(uri));
                                        fileExists = file != null && file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // start queued downloads if we have wifi
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start only on wifi and only for cacheable,
                                // non-live items.
                                if (hasWifi && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && ! playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(playlistItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (! sameList || ! sameURI) {
                                        // only the service's current item can be playing
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // This runs for every matching item, whether or not hasItem
                            // was true. A stopped service changes nothing here.
                            if (sameList && sameURI) {
                                // sync the state of the service's current item
                                if (activity.audioService.isPlaying()) {
                                    // The current item is marked STREAMING or PLAYING depending on
                                    // how the service plays it, or PAUSED when paused.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service; only sync the download states
                    int itemsCount = activity.playlist.size();
                    // Without a service only the pinned and downloaded states are checked; queued
                    // downloads are not started and no playing states change.
                    for (int listIndex = 0; listIndex < itemsCount; listIndex++) {
                        if (isCancelled()) break;

                        AudioItem playlistItem = activity.playlist.getItem(listIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // update the download state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) { // if pinned and the file is not on the disk, un-pin it
                                    boolean fileExists = false;
                                    if (hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(uri));
                                        fileExists = file != null && file.exists();
                                    }
                                    if (! fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (hasStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(uri));
                                        fileExists = file != null && file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return cacheChanged;
        }

        // Back in the activity thread, update the adapter
        @Override protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the whole list only when some state changed and
            // the list view still exists.
            Boolean cacheChanged = (Boolean) result;
            if (! isCancelled()) {
                if (cacheChanged && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
