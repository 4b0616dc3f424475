/*
 * Checks the long-press menu on a row, which makes that row's sound the device's ringtone,
 * notification or alarm sound. Each test launches the screen, builds a row's context menu with
 * contextMenu and picks an item by group with choose. The asserted types show group 1 as ringtone,
 * 2 as notification and 3 as alarm. assertDefaultSound follows the system default URI into the
 * media store and checks the display name, the shared folder and the stored bytes against the
 * source, either an asset or bytes served over HTTP. setUp mounts external storage and grants the
 * write permission, so tests that need a refusal or an unmounted state change these first.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final ServiceHost host = new ServiceHost();
    private Audio93780 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The context menu that a long press on row builds. */
    private ContextMenuBuilder contextMenu(int row) {
        // createContextMenu fills the builder as a long press would, header and items included.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Picks the menu item of group, as the host does. */
    private void choose(ContextMenuBuilder menu, int group) {
        // The first item of the group is taken; settling lets the copy that the selection starts
        // finish.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // Writing settings is an app op, not a runtime permission, so it is set for this uid and
        // package; MODE_ERRORED makes the app see the right as refused.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.garvevik.scary",
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of type is a copy of the asset file, in the shared folder directory. */
    private void assertDefaultSound(int type, String directory, String file) throws Exception {
        assertDefaultSound(type, directory, file, read(activity.getAssets().open(file)));
    }

    /** The default sound of type is file, in the shared folder directory, and holds bytes. */
    private void assertDefaultSound(int type, String directory, String file, byte[] bytes) throws Exception {
        // getActualDefaultRingtoneUri gives null while no default of that type is set, which
        // aRefusalDropsThePendingAction relies on.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(uri);
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file, c.getString(0));
            // The media store's relative path ends with a slash, hence the appended one.
            assertEquals(directory + "/", c.getString(1));
        }
        assertArrayEquals(bytes, read(activity.getContentResolver().openInputStream(uri)));
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1; the try closes the stream in every
            // case.
            for (int b; (b = stream.read()) >= 0; ) bytes.write(b);
            return bytes.toByteArray();
        }
    }

    @Test
    public void eachTypeCopiesTheSoundAndMakesItTheDefault() throws Exception {
        activity = LaunchTest.launch(host);
        ContextMenuBuilder menu = contextMenu(1);
        assertEquals("Creaking door", menu.getHeaderTitle().toString());
        // Three items, one per sound type, while the device has a phone; the last test shows two
        // without one.
        assertEquals(3, menu.size());

        choose(menu, 1);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "creak.wav");
        choose(contextMenu(0), 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "boo.wav");
        choose(contextMenu(2), 3);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "scream.wav");
    }

    @Test
    public void aRemoteFileIsCopiedFromItsServerAndAFailedSetLeavesNoEntry() throws Exception {
        byte[] sound = new byte[3000];
        // Byte values repeat 0 to 255 across the 3000 bytes, so a lost or shifted byte in the copy
        // shows as a mismatch.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) i;
        // Port 0 lets the system pick a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/thud.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.REMOTE,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/thud.mp3", "Thud", null));
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        activity = LaunchTest.launch(host);

        choose(contextMenu(0), 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "thud.mp3", sound);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);

        // With the server gone the alarm copy fails; it must broadcast ERROR and leave no row in
        // the alarms folder.
        server.stop(0);
        choose(contextMenu(0), 3);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[] { Environment.DIRECTORY_ALARMS + "/" }, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void theWriteSettingsScreenComesFirstAndTheActionResumesAfterTheGrant() throws Exception {
        setCanWriteSettings(false);
        activity = LaunchTest.launch(host);
        choose(contextMenu(0), 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts the system's write-settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The request code that comes back with the result routes it to the pending action.
        assertEquals(50, settings.requestCode);

        // The right is granted before the result arrives, so the pending notification action runs
        // on that result.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "boo.wav");
    }

    @Test
    public void theStoragePermissionIsAskedForAndTheActionResumesOnTheGrant() throws Exception {
        askForAlarmWithoutStorageGrant();
        // 3 is the same request code that grantResult passes back.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantResult(PackageManager.PERMISSION_GRANTED);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "scream.wav");
    }

    @Test
    public void aRefusalDropsThePendingAction() throws Exception {
        askForAlarmWithoutStorageGrant();
        // The denial drops the pending alarm action, so the later grant has nothing to resume and
        // ends in the could-not-get toast, with no alarm set.
        grantResult(PackageManager.PERMISSION_DENIED);
        grantResult(PackageManager.PERMISSION_GRANTED);
        assertEquals("Could not get the selected sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    /** Launches without the storage grant and asks to make row 2 the alarm sound. */
    private void askForAlarmWithoutStorageGrant() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = LaunchTest.launch(host);
        choose(contextMenu(2), 3);
    }

    private void grantResult(int result) {
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { result });
        host.settle();
    }

    @Test
    public void setAsSoundRefusesWhatItCannotSet() throws Exception {
        LaunchTest.writePlaylist(new AudioItem(AudioItem.Type.ASSET, "boo.wav", "Boo", null),
                new AudioItem(AudioItem.Type.LIVE, "http://127.0.0.1:9/", "Radio", null));
        activity = LaunchTest.launch(host);

        choose(contextMenu(1), 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // A hand-made item in group 2 with id 7, which the row menus above never produce, must end
        // in the could-not-get toast.
        MenuItem invalid = new ContextMenuBuilder(activity).add(2, 7, 0, "invalid");
        activity.onContextItemSelected(invalid);
        assertEquals("Could not get the selected sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The same notification request is refused while storage is unmounted.
        choose(contextMenu(0), 2);
        assertEquals("Can't set the notification sound: no storage is mounted.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the ringtone item is dropped, leaving notification first; a ringtone
        // request made anyway is refused with a toast.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = contextMenu(0);
        assertEquals(2, menu.size());
        assertEquals(2, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 0, 0, "ringtone"));
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
