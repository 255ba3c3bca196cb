package com.velrira.djhouseremixoffline;

import android.os.AsyncTask;

/**
 * SKELETON (issue 7 completes it).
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
        return false;
    }
}
