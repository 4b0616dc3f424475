/*
 * doInBackground deletes every given path on a worker thread and returns one combined result,
 * which onPostExecute passes to the callback.
 */
package com.garvevik.scary;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every one
 * is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already absent counts as deleted, and &= keeps going after a failure:
            // paths {missing, undeletable} give true then false, so false; no paths at all give
            // true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
