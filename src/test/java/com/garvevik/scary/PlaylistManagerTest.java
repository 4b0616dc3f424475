/*
 * Checks Audio93780_PlaylistManager, a service that saves, loads and expands the screen's playlist
 * in one file. It reports each outcome twice: as a local broadcast and as a status that readStatus
 * returns. The receiver set up before each test records every broadcast under the manager's
 * prefix, and lastBroadcast strips that prefix to give short names. Requests are built by intent
 * and expandIntent, then started through the ServiceHost and settled. The playlist to save or
 * expand goes in through the manager's static setPlaylist and comes back through getPlaylist. The
 * last tests launch Audio93780 to show when the activity loads or expands, and how refresh, stop
 * and restart use the manager.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the manager reads and writes; LaunchTest.writePlaylist writes the same name.
     */
    private static final String FILE = "Audio93780_playlist.json";
    /**
     * Actions are PREFIX plus "action.", broadcasts PREFIX plus "broadcast."; the extras use a
     * shorter prefix without Audio93780.
     */
    private static final String PREFIX = "com.garvevik.scary.Audio93780.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * The receiver fills this in the order broadcasts arrive; lastBroadcast throws while it is
     * empty.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter holds every category that the intent carries, so
        // adding the default category lets broadcasts with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String lastBroadcast() {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((PREFIX + "broadcast.").length());
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class; the file name extra picks the playlist file.
        return new Intent(PREFIX + "action." + action, null, app, Audio93780_PlaylistManager.class)
                .putExtra("com.garvevik.scary.PlaylistManager.extra.FILENAME", FILE);
    }

    private Intent expandIntent() {
        // The four ids name arrays with one entry per track, which give each expanded item its
        // file, title, description and type; the last flag has the manager save once it has
        // expanded.
        return intent("EXPAND")
                .putExtra("com.garvevik.scary.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93780_track_files)
                .putExtra("com.garvevik.scary.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93780_track_titles)
                .putExtra("com.garvevik.scary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93780_track_descriptions)
                .putExtra("com.garvevik.scary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93780_track_types)
                .putExtra("com.garvevik.scary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // The manager is started, not bound; settling lets it handle the intent before the caller
        // checks.
        host.start(intent);
        host.settle();
    }

    private PlaylistStatus status() {
        return Audio93780_PlaylistManager.readStatus(app);
    }

    /**
     * Same id and owner as LaunchTest.writePlaylist; called with no items, it gives an empty
     * playlist.
     */
    private static Playlist playlist(AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio93780/playlist_0";
        builder.ownerClassName = Audio93780.class.getName();
        for (AudioItem item : items) builder.items.add(item);
        return builder.build();
    }

    /** Sets the saved time of the playlist file. */
    private void setSavedTime(long timestamp) throws Exception {
        // The saved time is the JSON field timestamp, so rewriting it back-dates the file without
        // waiting.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() {
        // The URL is only stored and compared, never fetched.
        AudioItem remote = new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:9/a.mp3", "A", "About A");
        remote.artist = "Band";
        Playlist saved = playlist(new AudioItem(AudioItem.Type.ASSET, "boo.wav", "Boo", null), remote);
        saved.setCurrentIndex(1);
        saved.position = 1234;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio93780_PlaylistManager.setPlaylist(saved);
        run(intent("SAVE"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, status());
        // The manager stops itself once the request is handled, so it is not left running between
        // requests.
        assertFalse("the manager stopped itself", host.isRunning(Audio93780_PlaylistManager.class));

        // Clearing the static playlist first shows that the loaded one comes from the file.
        Audio93780_PlaylistManager.setPlaylist(null);
        run(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // Loading a file that was just saved reports FRESH; SAVED is only what a save reports.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio93780_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSame(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.position);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The remote item, artist included, must come back equal.
        assertEquals(remote, loaded.getItem(1));
    }

    @Test
    public void staleMissingAndBadFilesAreNotLoaded() throws Exception {
        // Nothing has been saved yet in this test, so the file does not exist.
        run(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        Audio93780_PlaylistManager.setPlaylist(playlist());
        run(intent("SAVE"));
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, that is 25 hours back, which the default max age
        // rejects as STALE.
        setSavedTime(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        run(intent("LOAD"));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // A max age of 0 turns off the age check, so the same file now loads.
        run(intent("LOAD").putExtra("com.garvevik.scary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        assertEquals("a max age of 0 loads any file", PlaylistStatus.FRESH, status());

        // The items array is never closed, so parsing fails and the load reports ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        run(intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSaves() throws Exception {
        // The manager's playlist starts with no items; the expand fills it from the arrays.
        Audio93780_PlaylistManager.setPlaylist(playlist());
        // a play request that waits for its playlist plays the expanded one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // PendingIntent.getService wraps expandIntent, so AudioService, lacking the playlist named
        // by PLAYLIST_ID, can start the manager's expand; TRACK_INDEX 1 then picks the second
        // expanded item.
        run(new Intent("com.garvevik.scary.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.garvevik.scary.extra.TRACK_INDEX", 1)
                .putExtra("com.garvevik.scary.extra.PLAYLIST_ID", "Audio93780/playlist_0")
                .putExtra("com.garvevik.scary.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expandIntent(), 0)));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Creaking door", player.getCurrentItem().title);
        assertEquals(PlaylistStatus.SAVED, status());
        // PLAYLIST_EXPANDED comes first; the save that SAVE_AFTER_EXPANDING asks for ends the
        // sequence.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = Audio93780_PlaylistManager.getPlaylist();
        // Four items, one per entry of the track arrays.
        assertEquals(4, expanded.size());
        assertEquals("Creaking door", expanded.getItem(1).title);
        assertEquals("An old door creaks open.", expanded.getItem(1).description);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(app.getFileStreamPath(FILE).exists());

        // With no playlist to expand into, the expand fails with ERROR_EXPANDING and an ERROR
        // broadcast.
        Audio93780_PlaylistManager.setPlaylist(null);
        run(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void aCancelStopsALoadOrAnExpand() {
        Audio93780_PlaylistManager.setPlaylist(playlist());
        run(intent("SAVE"));
        // the cancel lands while the manager works on the request
        Audio93780_PlaylistManager manager = host.service(Audio93780_PlaylistManager.class);
        // Calling both methods by hand puts the cancel ahead of the load's handling, the order of
        // a cancel that arrives while a request is under way.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        host.settle();
        // A cancelled load reports CANCELLED_LOADING and broadcasts ERROR.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());

        manager = host.service(Audio93780_PlaylistManager.class);
        // The same order for an expand gives CANCELLED_EXPANDING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private RecyclerView list(Audio93780 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void theActivityLoadsItsPlaylistFileAndSavesItAgain() throws Exception {
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:9/a.mp3", "Remote file", null),
                new AudioItem(AudioItem.Type.LIVE, "http://127.0.0.1:9/", "Live stream", null));
        // A timestamp of 1000 ms after the epoch makes the file far older than the default max
        // age.
        setSavedTime(1000);
        long saved = app.getFileStreamPath(FILE).lastModified();
        Audio93780 activity = LaunchTest.launch(host);
        // too old to load (STALE), so the activity expands the arrays instead
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, status());

        // Written again with the current time, so this launch finds it fresh and loads its two
        // items instead of expanding.
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:9/a.mp3", "Remote file", null),
                new AudioItem(AudioItem.Type.LIVE, "http://127.0.0.1:9/", "Live stream", null));
        activity = LaunchTest.launch(host);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) list(activity).getChildAt(1)).getText().toString());
        assertEquals("the loaded list is saved again", PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshExpandsWithProgressAndStopAndRestartSync() throws Exception {
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:9/a.mp3", "Remote file", null));
        // Built by hand rather than through LaunchTest.launch, so the controller is kept for the
        // stop and restart below.
        ActivityController<Audio93780> controller = Robolectric.buildActivity(Audio93780.class).setup();
        host.settle();
        Audio93780 activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));

        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // Before settling, the expand is still pending and the refresh item shows its action view
        // as progress; settling brings the result and collapses it.
        assertTrue("progress shows while expanding", MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        host.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals(4, list(activity).getAdapter().getItemCount());

        // Cleared so that lastBroadcast and the index below count only what stop and restart send.
        broadcasts.clear();
        controller.stop();
        host.settle();
        assertEquals("onStop saves", "PLAYLIST_SAVED", lastBroadcast());

        controller.restart();
        host.settle();
        // onStop's save sits at index 0, so the restart's load comes at index 1.
        assertEquals("onRestart reloads a saved playlist", PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
    }

    @Test
    public void anExpandErrorHidesTheRefreshProgress() throws Exception {
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:9/a.mp3", "Remote file", null));
        Audio93780 activity = LaunchTest.launch(host);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The expand has been asked for but not yet handled, so clearing the playlist before
        // settling makes it fail.
        menu.performIdentifierAction(R.id.refresh, 0);
        // the manager loses the playlist to expand
        Audio93780_PlaylistManager.setPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The error collapses the progress view just as a success does.
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
    }
}
