/*
 * Base class for interstitial ad helpers that ties a caller's action to the ad's lifecycle. showAd
 * stores the action and then, depending on the subclass's getState value, runs it before
 * displayAd, runs it right after a shown ad, or leaves it for the completeAdFlow and abortAdFlow
 * hooks. Each of these paths ends by calling AppHelper.onAdFlowFinished. All instances share
 * static state. registerReceiver keeps the application context and registers one broadcast
 * receiver, which copies the item from the next Paused state broadcast into lastItem while
 * awaitingItem is set.
 */
package com.velrira.djhouseremixoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static AudioItem lastItem;
    static boolean awaitingItem;
    boolean shouldShow = true;
    static boolean ready;
    private static AudioServiceReceiver audioReceiver;

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    static void registerReceiver(Context context) {
        // Kept for AppHelper.onAdFlowFinished, which resumes the audio once the ad flow ends.
        appContext = context.getApplicationContext();
        // A receiver is created only when none exists, so repeated calls only refresh appContext
        // and never register duplicates.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            // The receiver may already have been unregistered
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The field is cleared even when unregistering threw, so the next registerReceiver
            // call builds and registers a fresh receiver.
            audioReceiver = null;
        }
    }

    private Runnable pendingAction;

    /**
     * The action is cleared after it runs, so it runs at most once even when several lifecycle
     * paths reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean showAd(Activity activity, Runnable action) {
        pendingAction = action;
        // The state decides whether the action runs before the ad, right after it is shown, or when it ends
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AppHelper.onAdFlowFinished();
        }
        boolean shown = displayAd(activity);
        // When displayAd returns false, no completion hook follows, so the action runs now. Under
        // RUN_BEFORE_SHOW the action was already cleared and does not run a second time.
        if (!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AppHelper.onAdFlowFinished();
        }
        return shown;
    }

    protected abstract boolean isReady();

    protected abstract boolean displayAd(Activity activity);

    protected abstract void loadAd();

    protected void onAdDismissed() {
    }

    protected final void completeAdFlow() {
        if (getState() == InterstitialState.RUN_ON_COMPLETE
                || getState() == InterstitialState.RUN_ON_COMPLETE_OR_ABORT) {
            runPendingAction();
        }
        AppHelper.onAdFlowFinished();
    }

    /**
     * Unlike completeAdFlow, only RUN_ON_COMPLETE_OR_ABORT runs the action here. Under
     * RUN_ON_COMPLETE an aborted ad leaves the action unrun until the next showAd replaces it.
     */
    protected final void abortAdFlow() {
        if (getState() == InterstitialState.RUN_ON_COMPLETE_OR_ABORT) {
            runPendingAction();
        }
        AppHelper.onAdFlowFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context pContext, Intent pResponseIntent) {
            if (pResponseIntent != null) {
                if ("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED".equals(pResponseIntent.getAction())) {
                    final String state = pResponseIntent.getStringExtra("com.velrira.djhouseremixoffline.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingItem is set gets
                            // captured. Clearing the flag stops later pauses from overwriting
                            // lastItem.
                            if (awaitingItem) {
                                lastItem = pResponseIntent.getParcelableExtra("com.velrira.djhouseremixoffline.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
