/*
 * An IntentService that, on its worker thread, deserializes the cache records written by
 * AudioCacheSaver into a fresh AudioCacheMap and broadcasts the outcome.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the map from the app-private file FILENAME and answers LOADED with it as AUDIO_CACHE, or
 * ERROR when the file cannot be read, each with that FILENAME. A file not written yet loads as an
 * empty map: the cache service makes a file its own only once it is LOADED.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
        // The answer starts as ERROR and becomes LOADED only after reading succeeds, so any
        // exception leaves it as ERROR.
        Intent answer = new Intent("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.ERROR");
        // By IntentFilter matching, a receiver must list the default category in its filter to get
        // this answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", filename);
        try {
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
                    // An object that is not a HashMap fails this cast and is answered as ERROR.
                    map.items = (HashMap<String, CacheItem>) in.readObject();
                }
            }
            answer.setAction("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.LOADED");
            answer.putExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE", map);
        } catch (Exception e) {
            // An unreadable file or a null FILENAME is answered as ERROR.
        }
        sendBroadcast(answer);
    }
}
