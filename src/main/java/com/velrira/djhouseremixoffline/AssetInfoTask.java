package com.velrira.djhouseremixoffline;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * SKELETON (issue 5 completes it).
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
