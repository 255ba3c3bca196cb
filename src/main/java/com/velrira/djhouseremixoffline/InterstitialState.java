/*
 * Integer constants for the moment an interstitial helper runs its action. The private constructor
 * keeps the holder from being instantiated.
 */
package com.velrira.djhouseremixoffline;

/**
 * When an interstitial helper runs the action it was given, as its getState() answers.
 */
public final class InterstitialState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_COMPLETE = 2;
    static final int RUN_ON_COMPLETE_OR_ABORT = 3;

    private InterstitialState() {
    }
}
