package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (a later issue completes it).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
