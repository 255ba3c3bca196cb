package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue completes it).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
