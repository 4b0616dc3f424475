/*
 * IntentService that handles download requests one at a time on its worker thread, while cancels
 * arrive on the main thread. onStartCommand and onDestroy mark URIs in cancelledUris;
 * onHandleIntent checks the mark before starting and after each chunk, and removes it when it acts
 * on it. Bytes go to a .part file that is renamed onto the target only when complete. Every report
 * is built by broadcastIntent.
 */
package com.garvevik.scary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, and reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when unknown), DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE) by local broadcast, each with the request's extras. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops the download of its FROM_URI, queued
 * or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.garvevik.scary.FileDownloader.";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_PROGRESS_BYTES = "com.garvevik.scary.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.garvevik.scary.extra.TOTAL_BYTES";
    /** Least time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Written on the main thread and read on the worker, hence synchronized.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile because the worker sets it while onDestroy reads it on the main thread.
     */
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while a download may be busy; the queued cancel intent
            // itself is ignored.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        String uri = currentUri;
        if (uri != null) {
            // Marking the running URI ends its read loop at the next chunk, which deletes the
            // .part file and sends CANCELLED.
            cancelledUris.add(uri);
        }
        super.onDestroy();
    }

    private boolean isCancelled(String uri) {
        return cancelledUris.contains(uri);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            broadcast(intent, "ERROR", AudioCacheService.EXTRA_ERROR_MESSAGE, "Nothing to download");
            return;
        }
        // Removing consumes the mark, so a later request for this URI downloads normally.
        if (cancelledUris.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null, null);
            return;
        }
        File target = new File(toPath);
        // Without EXTRA_OVERWRITE an existing target counts as DOWNLOADED with no network access.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(intent, "DOWNLOADED", null, null);
            return;
        }
        currentUri = fromUri;
        // Writing beside the target and renaming at the end keeps a cut-off download from
        // appearing at toPath.
        File part = new File(toPath + ".part");
        try {
            broadcast(intent, "DOWNLOADING", null, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // For example, a 404 becomes an IOException; the inner finally disconnects and
                    // the outer catch sends ERROR with this message.
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the lowercased media type is compared: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so list entries must be lowercase.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
                // This is -1 when the length is unknown, which skips the length check below.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk always send PROGRESS.
                long lastProgress = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // Cancel is checked after each read, so a chunk read after a cancel is not
                    // written.
                    for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(fromUri); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = now;
                            Intent progress = progressIntent(intent, done, total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
                // This is checked after the streams close, so the .part file can be deleted;
                // removing the mark lets a later request retry.
                if (cancelledUris.remove(fromUri)) {
                    part.delete();
                    broadcast(intent, "CANCELLED", null, null);
                    return;
                }
                // For example, 600 of 1000 bytes means the connection dropped: an error, not a
                // file.
                if (total >= 0 && done != total) {
                    throw new IOException("Connection dropped after " + done + " of " + total + " bytes of " + fromUri);
                }
                // A final PROGRESS with done equal to total is always sent, since the throttle may
                // have skipped the last chunk.
                LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent(intent, done, total));
            } finally {
                connection.disconnect();
            }
            // renameTo returns false instead of throwing, so its failure is raised here to reach
            // the catch that deletes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED", null, null);
        } catch (IOException e) {
            part.delete();
            broadcast(intent, "ERROR", AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        } finally {
            // Cleared on every exit, the CANCELLED return included, so onDestroy does not mark a
            // URI that is no longer running.
            currentUri = null;
        }
    }

    private Intent progressIntent(Intent request, long done, long total) {
        Intent progress = broadcastIntent(request, "PROGRESS");
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        return progress;
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        // An intent's categories must all be in a receiver's IntentFilter, so filters for these
        // actions need CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        return broadcast;
    }

    private void broadcast(Intent request, String name, String extra, String value) {
        Intent broadcast = broadcastIntent(request, name);
        if (extra != null) {
            broadcast.putExtra(extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
