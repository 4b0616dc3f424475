/*
 * execute receives the source, doInBackground reads the tags on a worker thread, and onPostExecute
 * hands the result or the error message to the GotInfoAction on the main thread.
 */
package com.garvevik.scary;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote sound, given its URI, and reports them to the action.
 */
public class StreamInfoTask extends AsyncTask<Object, Void, AndroidAudioInfo> implements TrackInfoTask {
    private final AudioItem item;
    private final GotInfoAction action;
    private String error;

    public StreamInfoTask(AudioItem item, GotInfoAction action) {
        this.item = item;
        this.action = action;
    }

    /** Points the retriever at the source that execute was given. */
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // Subclasses override this for other source types; here the source must be a URL string,
        // read with no extra request headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override protected AndroidAudioInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return AndroidAudioInfo.read(retriever, item);
        } catch (IOException | RuntimeException e) {
            // A null message is kept as the text null; the field is read in onPostExecute, which
            // runs only after this method returns.
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            try {
                // The retriever is released on every path, success or failure.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override protected void onPostExecute(AndroidAudioInfo info) {
        if (info != null) {
            action.onGotTrackInfo(item, info);
        } else {
            action.onError(error);
        }
    }
}
