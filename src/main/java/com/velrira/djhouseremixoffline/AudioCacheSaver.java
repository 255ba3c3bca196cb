/*
 * Serializes the records of an AudioCacheMap on an IntentService worker thread, in the form
 * AudioCacheLoader reads back, and broadcasts the result.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED, or ERROR when it
 * cannot, each with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE");
        // Stays ERROR unless the write finishes, including when the filename or the map is
        // missing.
        String result = "ERROR";
        if (filename != null && map != null) {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                out.writeObject(map.items);
                result = "SAVED";
            } catch (IOException e) {
                // Answered as ERROR below.
            }
        }
        // The action ends in SAVED or ERROR, the suffix chosen above.
        Intent answer = new Intent("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", filename);
        sendBroadcast(answer);
    }
}
