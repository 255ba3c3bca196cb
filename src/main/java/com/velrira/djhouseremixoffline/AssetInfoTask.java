/*
 * Runs a MediaMetadataRetriever over one asset descriptor on a background thread, reuses
 * FileTrackInfoTask's tag reading and release, and delivers the result to the TrackInfoCallback on
 * the UI thread.
 */
package com.velrira.djhouseremixoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its descriptor away from the UI thread, and hands them to
 * the screen's callback on the UI thread: null when nothing could be read.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; the task owns it and closes it when done.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a stretch of the app's package file, so the retriever gets its bounds.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable asset has no tags to show.
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever and the descriptor are always
            // let go.
            FileTrackInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor was only read; failing to close it loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Receives null when reading failed, so the callback must accept it.
        callback.onTrackInfo(trackInfo);
    }
}
