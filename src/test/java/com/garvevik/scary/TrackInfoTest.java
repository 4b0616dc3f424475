/*
 * Tests the track info dialogs of Audio93780. setUp serves a Shoutcast status page from a loopback
 * HttpServer, registers fake media metadata for the asset and remote URLs, writes a five-row
 * playlist and starts the activity with ServiceHost. Each test picks a row through the context
 * menu, waits until the spinner dialog (id 3) is gone and then reads the info dialog (id 2).
 * pageRequests counts hits on the status page, which lets a test check that a failed stream is not
 * asked twice.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A field initializer, so it runs before setUp for every test and resets the statics before
     * the activity is built.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Counts every request to /7.html, whichever handler is installed at the time.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ActivityController<Audio93780> controller;
    private Audio93780 activity;

    /** A Shoutcast server on loopback, whose /7.html tells the status of its streams. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base carries that port into every playlist
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // Read against aLiveStreamShowsItsShoutcastStatus: 3 listeners, 10 peak, 100 max, 2
            // unique and 128 kbps, and the title "Night, Song" keeps its comma, so the title must
            // be everything after the sixth comma.
            byte[] page = "<html><body>3,1,10,100,2,128,Night, Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Keys a file-descriptor source as "asset@" plus its offset, so the boo.wav key built
        // below matches the one a retriever built on the same asset gets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("boo.wav");
        DataSource boo = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(boo, MediaMetadataRetriever.METADATA_KEY_TITLE, "Boo!");
        ShadowMediaMetadataRetriever.addMetadata(boo, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ghosts");
        ShadowMediaMetadataRetriever.addMetadata(boo, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Keyed by the URL with an empty header map; the Remote row uses this same URL.
        DataSource remote = DataSource.toDataSource(base + "/a.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        // Reading broken.mp3 throws, and aReadErrorEndsTheSpinnerWithoutInfo depends on that.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.mp3", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        // The tests pick these items by row, 0 for boo.wav through 4 for broken.mp3, so this order
        // must be kept.
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.ASSET, "boo.wav", "Boo", "A deep ghostly boo."),
                new AudioItem(AudioItem.Type.REMOTE, base + "/a.mp3", "Remote", null),
                new AudioItem(AudioItem.Type.LIVE, base + "/", "Radio", null),
                new AudioItem(AudioItem.Type.LIVE, base + "/down/", "Down", null),
                new AudioItem(AudioItem.Type.REMOTE, base + "/broken.mp3", "Broken", null));
        // setup() creates, starts and resumes the activity; settle() then runs its binds and
        // started services before any test begins.
        controller = Robolectric.buildActivity(Audio93780.class).setup();
        host.settle();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Robolectric's removeDialog forgets a managed dialog without dismissing it: look them up by id. */
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    private void showInfo(int row) {
        // The menu item carries group 6 and the row as its id.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, row, 0, "Info"));
        // Checked before settling, so the spinner is shown while the task is still running.
        assertTrue("the spinner shows", dialog(3) instanceof ProgressDialog && dialog(3).isShowing());
        // The finished task removes dialog 3, so null means the result has arrived.
        assertTrue(host.settleUntil(() -> dialog(3) == null));
    }

    private Dialog infoDialog() {
        assertTrue(dialog(2).isShowing());
        return dialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that a section is not shown, not just
        // that its text is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetSoundShowsItsTagsAndHidesEmptySections() {
        showInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Boo!", text(dialog, R.id.title_text));
        assertEquals("The Ghosts", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A deep ghostly boo.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.album_text));
        // The heading is hidden along with its text, so an empty section leaves no stray label.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileIsReadFromItsUri() {
        showInfo(1);
        Dialog dialog = infoDialog();
        assertEquals("Remote", text(dialog, R.id.title_text));
        assertEquals("Far Away", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatus() {
        showInfo(2);
        Dialog dialog = infoDialog();
        String sep = System.getProperty("line.separator");
        // The item name, then a blank line, then the song title from the status page.
        assertEquals("Radio" + sep + sep + "Night, Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + sep + "Listeners: 3 (2 unique)" + sep + "Peak listeners: 10" + sep
                + "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsItsTitleAloneAndIsNotAskedAgain() throws Exception {
        // The new handler answers 404 with no body (length -1).
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        showInfo(3);
        assertEquals("Down", text(infoDialog(), R.id.title_text));
        assertNull(text(infoDialog(), R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());

        infoDialog().dismiss();
        // A second look at the same row must not reach the server again.
        showInfo(3);
        assertEquals("Down", text(infoDialog(), R.id.title_text));
        assertEquals("the failed stream is not asked again", 1, pageRequests.get());
    }

    @Test
    public void aReadErrorEndsTheSpinnerWithoutInfo() {
        showInfo(4);
        // showInfo already saw the spinner close; no info dialog was ever created.
        assertNull(dialog(2));
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask() {
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the cancel comes before the task's work starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 1, 0, "Info"));
        StreamInfoTask task = (StreamInfoTask) activity.trackInfoTask;
        // cancel(), unlike dismiss(), fires the dialog's cancel listener, which is expected to
        // cancel the task.
        dialog(3).cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(dialog(3));
        // The queued work runs only now, after the cancel, so any result it gives belongs to a
        // cancelled task.
        queued.forEach(Runnable::run);
        host.settle();
        assertNull("the cancelled task shows nothing", dialog(2));
    }

    /** Recreates the activity from its saved state, and shows the dialogs it showed, as Android restores managed dialogs. */
    private void recreate(int shownDialog) {
        Bundle state = new Bundle();
        // Taken down through destroy, so only the state bundle carries over to the new activity.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio93780.class).setup(state);
        activity = controller.get();
        activity.showDialog(shownDialog);
        // Waits for the info dialog, whether it comes straight from saved state or from a fetch
        // run again.
        host.settleUntil(() -> dialog(2) != null);
    }

    @Test
    public void aRecreatedActivityShowsTheInfoAgainOrFetchesAgain() {
        showInfo(0);
        // Recreated while the info dialog is up, so its tags must come back from the saved state.
        recreate(2);
        assertEquals("Boo!", text(infoDialog(), R.id.title_text));
        assertEquals("The Ghosts", text(infoDialog(), R.id.artist_text));

        infoDialog().dismiss();
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 1, 0, "Info"));
        // Recreated while row 1's spinner is up, so the album shows only if the fetch runs again.
        recreate(3);
        assertEquals("Far Away", text(infoDialog(), R.id.album_text));
    }
}
