/*
 * Handles each request on the IntentService worker thread, one at a time, in a fixed order: build
 * the media-store columns, find or create the entry, copy the bytes into it, then set the default.
 * An existing row with the same name and folder is reused, so repeated sets don't pile up copies.
 * result starts as the error action and changes only after the last step, so any thrown exception
 * ends in an error broadcast.
 */
package com.garvevik.scary;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a sound of the app the default ringtone, notification sound or alarm sound: registers a
 * copy of the AUDIO_ITEM's asset (inside AUDIO_FOLDER), or of a remote file read from its URI, in
 * the shared storage folder of that RINGTONE_TYPE with the media store, as that kind of sound,
 * writes the copy, and sets it with RingtoneManager. Reports RINGTONE_SET, or ERROR when a step
 * fails, by local broadcast with the intent's extras; a failed set deletes the entry it inserted.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garvevik.scary.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String result = BROADCAST_ERROR;
        Uri insertedUri = null;
        try {
            // A missing AUDIO_ITEM gives null here and fails on item.uri below, which the catch
            // reports as an error.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without a type extra the sound becomes the ringtone; any type other than alarm or
            // notification is stored under the ringtones folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String fileName = AudioItem.getFileName(item.uri);
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The trailing slash must match the one in the query below, or an earlier copy would
            // not be found again.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // an earlier copy in the same folder is written over and keeps its entry
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri = null;
            Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[] { fileName, directory + "/" }, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is used, and the cursor is closed in finally
                    // even if reading it throws.
                    if (cursor.moveToFirst()) {
                        soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (soundUri != null) {
                resolver.update(soundUri, values, null, null);
            } else {
                // insertedUri is set only on insert, so a failure deletes a row this call made and
                // never an older one that was updated.
                soundUri = insertedUri = resolver.insert(contentUri, values);
            }
            if (soundUri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // Assets are opened relative to the folder when one is given: folder sounds and uri
            // a.mp3 open sounds/a.mp3, while a null or empty folder opens the uri as it is.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                    OutputStream out = resolver.openOutputStream(soundUri, "wt")) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The default is set only after the copy is complete and both streams are closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (insertedUri != null) {
                getContentResolver().delete(insertedUri, null, null);
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras ride along so a receiver can tell which sound and type the result
        // is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
