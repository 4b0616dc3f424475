/*
 * Drives playback through the screen's controls and checks the SoundboardService that the activity
 * binds. Before each test, Robolectric's media player is set so that every sound lasts 600 ms and
 * an asset's data source is named by its offset. That lets asset(row), built from the row's entry
 * in the track-files array, be compared with playing(), read off the service's private player.
 * Every UI helper settles the host after acting, so the service has responded before the checks.
 * finishSound moves the main looper past the 600 ms so the end-of-sound handling runs.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final ServiceHost host = new ServiceHost();
    private Audio93780 activity;
    private SoundboardService service;

    @Before
    public void launch() throws Exception {
        // The device's part: every sound decodes to 600 ms; an asset's data source is its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The second argument is the prepare delay; 0 makes each player prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        activity = LaunchTest.launch(host);
        service = host.service(SoundboardService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        list().getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** The asset that the service's player plays. */
    private DataSource playing() {
        // The field is read by name, so renaming player in SoundboardService breaks this helper.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return shadowOf(player).getDataSource();
    }

    private DataSource asset(int row) throws Exception {
        String file = activity.getResources().getStringArray(R.array.Audio93780_track_files)[row];
        AssetFileDescriptor fd = activity.getAssets().openFd(file);
        // Builds the same kind of source that the player gets from this descriptor; with the
        // transform above, equality comes down to the same offset string.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private void finishSound() {
        // 700 ms is past the 600 ms that each sound lasts, but short of the 1200 ms a second sound
        // would need to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsSoundAndMarksTheRow() throws Exception {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Creaking door", service.getCurrentItem().title);
        assertEquals(asset(1), playing());
        assertTrue(list().getChildAt(1).isSelected());

        tapRow(2);
        assertEquals(asset(2), playing());
        assertTrue(list().getChildAt(2).isSelected());
        assertFalse(list().getChildAt(1).isSelected());

        // A negative position is ignored, so the playlist stays on row 2.
        activity.onItemClick(-1);
        host.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void transportButtonsActOnTheService() throws Exception {
        // without a service playlist, next and prev move the selection only
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        assertTrue(list().getChildAt(1).isSelected());
        click(R.id.prev);
        assertTrue(list().getChildAt(0).isSelected());
        assertTrue(service.isStopped());

        // Play starts row 0, the row that the buttons above left selected.
        click(R.id.play);
        assertEquals(asset(0), playing());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // While a sound plays, next and prev switch the sound in the service itself, not just the
        // selection.
        click(R.id.next);
        assertEquals(asset(1), playing());
        click(R.id.prev);
        assertEquals(asset(0), playing());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatIndicatorStepsThroughTheModesAndSavesThem() {
        // From the starting mode OFF, each tap moves on in the order ONE_TRACK, ALL_TRACKS, OFF,
        // and stores the mode's name in a preferences file named after SoundBoardActivity, not
        // Audio93780.
        String[] toasts = { "Repeating the current sound", "Repeating all sounds", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), activity.getSharedPreferences("com.garvevik.scary.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void theRepeatModeDecidesWhatPlaysAfterASoundEnds() throws Exception {
        // Row 3 is the last of the four tracks, so under the starting mode OFF its end stops
        // playback.
        tapRow(3);
        finishSound();
        assertTrue("OFF stops after the last sound", service.isStopped());

        // Each tap moves the mode one step, OFF to ONE_TRACK here, then ALL_TRACKS and back to
        // OFF, so each block below tests the next mode.
        click(R.id.indicator_repeat);
        tapRow(2);
        finishSound();
        assertEquals("ONE_TRACK plays the same again", asset(2), playing());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        tapRow(3);
        finishSound();
        assertEquals("ALL_TRACKS wraps to the first", asset(0), playing());

        click(R.id.indicator_repeat);
        tapRow(1);
        finishSound();
        // Under OFF, a sound that is not the last goes on to the following row, here from 1 to 2.
        assertEquals("OFF goes on to the next", asset(2), playing());
    }

    @Test
    public void errorBroadcastBecomesTheStatusText() {
        tapRow(0);
        Intent error = new Intent("com.garvevik.scary.broadcast.ERROR");
        error.putExtra("com.garvevik.scary.extra.ERROR_MESSAGE", "No sound device");
        // The message in the extra replaces the text of the track title view.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
        host.settle();
        assertEquals("No sound device", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void optionsMenuSetsTheRepeatModeAndStops() {
        // findItem also finds invisible items, so a null result means the item was removed or
        // never inflated.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull("share is hidden", menu.findItem(R.id.share));
        assertNull("refresh is only for an expandable playlist", menu.findItem(R.id.refresh));

        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The check marks are set in onPrepareOptionsMenu, so it is called by hand before the mark
        // is read.
        activity.onPrepareOptionsMenu(menu);
        MenuItem all = menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all);
        assertTrue(all.isChecked());

        tapRow(0);
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        host.settle();
        assertTrue(service.isStopped());

        // With nothing playing, going to the current track only shows a toast.
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("No sound is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        tapRow(0);
        // Retaining a non-configuration instance marks this leave as a rotation, so the hint that
        // follows keeps the sound playing; the later onPause stops it.
        activity.onRetainCustomNonConfigurationInstance();
        activity.onUserLeaveHint();
        host.settle();
        assertTrue(service.isPlaying());

        activity.onPause();
        host.settle();
        assertTrue(service.isStopped());
    }
}
