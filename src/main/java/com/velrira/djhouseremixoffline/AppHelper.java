/*
 * Runs when an interstitial ad flow ends, and sends the audio service the PLAY_IF_PAUSED action
 * when a paused track is waiting.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.Intent;

/**
 * What the app does when an interstitial ad flow ends.
 */
public class AppHelper {
    /**
     * Must match the action string that AudioService checks in onStartCommand.
     */
    static final String ACTION_PLAY_IF_PAUSED = "com.velrira.djhouseremixoffline.audio.action.PLAY_IF_PAUSED";

    /**
     * Resumes the audio that paused for the ad: InterstitialHelperBase's receiver records the item
     * of the pause it awaited in lastItem. The record is cleared, so audio resumes once per pause;
     * awaitingItem stays with the receiver, as a pause may still be on its way.
     */
    static void onAdFlowFinished() {
        Context context = InterstitialHelperBase.appContext;
        if (context != null && InterstitialHelperBase.lastItem != null) {
            context.startService(new Intent(ACTION_PLAY_IF_PAUSED, null, context, AudioService.class));
        }
        // Cleared even when there is no context, so a stale item cannot trigger a later resume.
        InterstitialHelperBase.lastItem = null;
    }
}
