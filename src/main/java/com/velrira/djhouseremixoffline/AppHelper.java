package com.velrira.djhouseremixoffline;

/**
 * SKELETON (issue 8 completes it).
 */
public class AppHelper {
    static void onAdFlowFinished() {
    }
}
