/*
 * Starts the app the way a launcher would and checks its first screen; the static helpers launch
 * and writePlaylist are shared with the other test classes. launch finds the launcher activity
 * through the manifest instead of naming it, runs it through its whole startup, and settles the
 * given ServiceHost before returning. writePlaylist writes the playlist file that the screen reads
 * as it starts, so it must run before launch.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the activity that the manifest's launcher intent names, with its services hosted. */
    static Audio93780 launch(ServiceHost host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, and the
        // next line would then throw a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible in turn; the cast holds only
        // while the launcher activity is Audio93780.
        Audio93780 activity = (Audio93780) Robolectric.buildActivity(cls, intent).setup().get();
        // Settling the host lets the work that the activity started in its services finish before
        // the caller makes its checks.
        host.settle();
        return activity;
    }

    /**
     * Writes the screen's playlist file with items, as the playlist manager saves it; the screen
     * then loads it on launch.
     */
    static void writePlaylist(AudioItem... items) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        // The id and owner class are the same as in PlaylistManagerTest.playlist, and the file
        // name is that test's FILE, so both tests write one and the same playlist.
        builder.id = "Audio93780/playlist_0";
        builder.ownerClassName = Audio93780.class.getName();
        builder.items.addAll(java.util.Arrays.asList(items));
        // The loader writes the built playlist to the app's file under that name, the file the
        // screen looks for on launch.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio93780_playlist.json");
    }

    @Test
    public void launcherIntentShowsTitleRowsButtonsAndBindsServices() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio93780 activity = launch(host);

        assertEquals("Scary Sounds", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio93780_track_titles);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter count covers every title, but only rows on screen exist as children, hence
        // the at-least-three check and the loop over children only.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() >= 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // Each transport button and the repeat indicator must be present in the inflated layout.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_repeat }) {
            assertNotNull(activity.findViewById(id));
        }
        // the ad stand-in was asked for a banner and shows none
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // both services are bound: the cache service switched to the shared cache file
        assertEquals("audio_cache.dat", host.service(AudioCacheService.class).currentFileName);
        // Exactly two service connections stay bound on the application after launch.
        assertEquals(2, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
