package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue completes it).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
