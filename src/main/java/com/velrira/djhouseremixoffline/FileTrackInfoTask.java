package com.velrira.djhouseremixoffline;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * SKELETON (issue 5 completes it).
 */
public class FileTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return null;
    }
}
