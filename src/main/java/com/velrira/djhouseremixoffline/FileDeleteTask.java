/*
 * An AsyncTask that deletes the file at its first path argument on a worker thread. It then passes
 * File.delete()'s result to the callback on the UI thread.
 */
package com.velrira.djhouseremixoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and tells its callback, on the UI thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onFinished(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A file that does not exist answers false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
