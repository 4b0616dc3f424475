/*
 * Runs the audio cache end to end under Robolectric against a local HTTP server: each test picks
 * context-menu entries on the activity, lets the service host settle, then checks cache states,
 * files, broadcasts and the foreground state. setUp writes a playlist of five remote sounds, a,
 * page, missing, drop and slow, at rows 0 to 4, so a menu item's row id picks the sound and its
 * group id the action. launch registers the broadcast recorder before it starts the activity, and
 * a fresh ServiceHost followed by a second launch stands for a new process that reads the saved
 * cache.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in setUp with i wrapped to a byte, so a byte-for-byte comparison catches a file that
     * is cut short or mixed up.
     */
    private static final byte[] SOUND = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts only requests for /a.mp3, to show that a cached sound isn't fetched again.
     */
    private final AtomicInteger soundRequests = new AtomicInteger();
    /**
     * Holds back the /slow.mp3 answer until it is counted down, either by a test or by tearDown.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private final List<String> states = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Replaced by a new host when a test stands in a new process.
     */
    private ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String base;
    private Audio93780 activity;
    private AudioCacheService cache;

    /** A file server on loopback: a sound, a web page, a missing file, a dropped answer and a slow one. */
    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // page.mp3 answers with an HTML content type, which badAnswersEndInError expects to
            // end in ERROR.
            if (path.equals("/page.mp3")) exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            else exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (path.equals("/slow.mp3")) {
                try {
                    // Waits at most ten seconds, so a test that never releases it can't hang the
                    // server.
                    slowAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (path.equals("/a.mp3")) soundRequests.incrementAndGet();
                exchange.sendResponseHeaders(200, SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // drop.mp3 announces 50,000 bytes but sends 100 and closes, giving a cut-off
                    // body.
                    out.write(SOUND, 0, path.equals("/drop.mp3") ? 100 : SOUND.length);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a duration of 60,000 ms, so the player can prepare remote items
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        LaunchTest.writePlaylist(remote("a"), remote("page"), remote("missing"), remote("drop"), remote("slow"));
        launch();
    }

    private void launch() throws Exception {
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR }) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the activity starts, so the first broadcasts are
        // caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Status changes are recorded by their EXTRA_STATUS value, and other broadcasts by
                // action name with the prefix removed, such as DOWNLOADED.
                if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                } else {
                    broadcasts.add(intent.getAction().replace("com.garvevik.scary.AudioCache.broadcast.", ""));
                }
            }
        }, filter);
        activity = LaunchTest.launch(host);
        // The cache service is the one this launch started on the host.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Lets a handler still waiting on /slow.mp3 finish before the server stops.
        slowAnswer.countDown();
        server.stop(0);
    }

    private AudioItem remote(String name) {
        return new AudioItem(AudioItem.Type.REMOTE, base + "/" + name + ".mp3", name, null);
    }

    private String uri(String name) {
        return base + "/" + name + ".mp3";
    }

    /**
     * Builds a menu item with the group as the action and the row as the playlist position, hands
     * it to the activity as the chosen context item, then runs queued work until the host settles.
     */
    private void choose(int group, int row) {
        MenuItem item = new ContextMenuBuilder(activity).add(group, row, 0, "item");
        activity.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void aDownloadGoesIntoTheCacheFolderAndIsSaved() throws Exception {
        // Group 12 downloads row 0, which is sound a.
        choose(12, 0);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(uri("a")));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(cache.getItemPath(uri("a")));
        assertEquals(new File(app.getExternalCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        // A finished download leaves the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue("the changed cache is saved", app.getFileStreamPath("audio_cache.dat").exists());

        // the downloader's progress shows in the notification
        Intent progress = new Intent("com.garvevik.scary.FileDownloader.broadcast.PROGRESS")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri("a")).putExtra(AudioCacheService.EXTRA_TO_PATH, file.getPath())
                .putExtra("com.garvevik.scary.extra.PROGRESS_BYTES", 500L).putExtra("com.garvevik.scary.extra.TOTAL_BYTES", 1000L);
        // The PROGRESS broadcast carries 500 of 1000 bytes, which must show as the notification's
        // progress and maximum, with the file name as its text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(progress.addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(500, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a cached file that is there is not downloaded again
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        host.start(download.putExtra(AudioCacheService.EXTRA_FROM_URI, uri("a")));
        host.settle();
        // There is still only one request, because the second ACTION_DOWNLOAD found the file and
        // sent ALREADY_IN_CACHE.
        assertEquals(1, soundRequests.get());
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertTrue("no download, no foreground", shadowOf(cache).isForegroundStopped());

        // a new process reads the cache file back, after a cancel that found no load to stop
        host = new ServiceHost();
        host.start(new Intent(AudioCacheLoader.ACTION_CANCEL, null, app, AudioCacheLoader.class));
        host.settle();
        launch();
        // settleUntil polls, since the cache file is read back in the background.
        assertTrue(host.settleUntil(() -> cache.isItemCached(uri("a"))));
        assertEquals(file.getPath(), cache.getItemPath(uri("a")));
    }

    @Test
    public void badAnswersEndInError() {
        // Rows 1 to 3 are page, missing and drop, each downloaded with group 12.
        for (int row = 1; row <= 3; row++) {
            choose(12, row);
        }
        for (String name : new String[] { "page", "missing", "drop" }) {
            assertEquals(name, CacheItem.CacheState.ERROR, cache.cacheMap.getState(uri(name)));
            // A failed download leaves no file at the path the cache would have used.
            assertFalse(new File(cache.cacheMap.createPath(uri(name))).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntent() {
        // Group 11 both downloads sound a and plays it.
        choose(11, 0);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri("a"), player.getCurrentItem().uri);
        assertTrue(cache.isItemCached(uri("a")));
    }

    @Test
    public void cancelStopsARunningDownload() {
        // the server answers once the download and its cancel have both reached the downloader
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            slowAnswer.countDown();
        }).start();
        // The slow download is started directly on the service, and group 13 on row 4 then cancels
        // it before the server answers.
        cache.downloadWithDefaults(uri("slow"));
        choose(13, 4);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(uri("slow")));
        // A cancel also removes the partial file.
        assertFalse(new File(cache.cacheMap.createPath(uri("slow"))).exists());
    }

    @Test
    public void aDownloadStartedElsewhereLeavesTheOwnDownloadInTheForeground() {
        // This download stays blocked on slowAnswer, which keeps the service in the foreground
        // through the loop.
        cache.downloadWithDefaults(uri("slow"));
        // a request of an earlier run of the service, for the open cache file, downloads; again,
        // its file is there and only DOWNLOADED is broadcast
        Intent elsewhere = new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri("a"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, cache.cacheMap.createPath(uri("a")))
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cache.currentFileName);
        for (int run = 0; run < 2; run++) {
            // onHandleIntent is called directly on the downloader, and the main looper is idled so
            // that its result reaches the cache service.
            host.service(FileDownloader.class).onHandleIntent(elsewhere);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(uri("a")));
            assertFalse("the own download still runs", shadowOf(cache).isForegroundStopped());
        }
        // Only once the service's own download ends does it leave the foreground.
        slowAnswer.countDown();
        host.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(uri("slow")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFileKeepsTheEntryAndRemoveDropsIt() {
        choose(12, 0);
        File file = new File(cache.getItemPath(uri("a")));
        // Group 19 deletes only the file: the entry stays but is no longer cached, and DELETED is
        // broadcast.
        choose(19, 0);
        assertTrue(host.settleUntil(() -> !file.exists()));
        assertTrue(cache.hasItem(uri("a")));
        assertFalse(cache.isItemCached(uri("a")));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));

        choose(12, 0);
        // Group 18, after a fresh download, removes the entry as well as the file.
        choose(18, 0);
        assertFalse(file.exists());
        assertFalse(cache.hasItem(uri("a")));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void playPauseAndStopItems() {
        SoundboardService player = host.service(SoundboardService.class);
        // In this test group 14 plays, 16 pauses, 15 brings a paused sound back to playing and 17
        // stops, each acting on the sound at the chosen row.
        choose(14, 0);
        assertTrue(player.isPlaying());
        choose(16, 1);
        assertTrue("not the current sound", player.isPlaying());
        choose(16, 0);
        assertTrue(player.isPaused());
        choose(15, 0);
        assertTrue(player.isPlaying());
        choose(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void anotherCacheFileIsUpdatedThroughTheUpdater() throws Exception {
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri("a"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, new File(app.getCacheDir(), "a.mp3").getPath())
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.dat");
        // The downloader is given a cache file name other than the open one, so the result goes
        // into other.dat.
        host.start(download);
        host.settle();
        AudioCacheMap other = new AudioCacheMap(10, null);
        // A separate AudioCacheMap reads other.dat back to check the entry.
        other.load(app, "other.dat", new BasicCancelableTask());
        assertTrue(other.isCached(uri("a")));
        assertEquals(new File(app.getCacheDir(), "a.mp3").getPath(), other.getPath(uri("a")));
        assertFalse("the open cache is left alone", cache.hasItem(uri("a")));
    }

    @Test
    public void theActivitysOwnCacheFileIsMergedOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPath(uri("drop"), "/nowhere/drop.mp3");
        own.save(app, "Audio93780_cache.dat", new BasicCancelableTask());
        // as a new install, which has not looked for that file yet
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
        host = new ServiceHost();
        launch();
        // After the launch, the entry from Audio93780_cache.dat is in the open cache, the file has
        // been deleted, and its name is marked not found in preferences.
        assertTrue(host.settleUntil(() -> cache.hasItem(uri("drop"))));
        assertTrue(host.settleUntil(() -> !app.getFileStreamPath("Audio93780_cache.dat").exists()));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio93780_cache.dat"));

        // The same file, written again, now stays, because the marker survives in preferences and
        // the merge does not run a second time.
        own.save(app, "Audio93780_cache.dat", new BasicCancelableTask());
        host = new ServiceHost();
        launch();
        assertTrue("not merged twice", app.getFileStreamPath("Audio93780_cache.dat").exists());
    }

    @Test
    public void cacheSyncUnpinsAMissingFileAndMarksThePlayingItem() {
        choose(12, 0);
        // The file of cached sound a is deleted without the cache being told.
        new File(cache.getItemPath(uri("a"))).delete();
        // Group 14 plays row 1, page, which makes it the playing item.
        choose(14, 1);
        // syncCache is called by name through reflection, and both of its outcomes are polled for
        // with settleUntil.
        ReflectionHelpers.callInstanceMethod(activity, "syncCache");
        assertTrue(host.settleUntil(() -> !cache.isItemCached(uri("a"))));
        assertTrue(host.settleUntil(() -> cache.cacheMap.getState(uri("page")) == CacheItem.CacheState.PLAYING));
    }
}
