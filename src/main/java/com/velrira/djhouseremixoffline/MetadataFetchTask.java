package com.velrira.djhouseremixoffline;

import android.os.AsyncTask;

/**
 * SKELETON (issue 5 completes it).
 */
public class MetadataFetchTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoLoader {
    interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String content, int reason);
    }

    private final Listener listener;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        return null;
    }
}
