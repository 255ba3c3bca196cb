/*
 * Empties the ad container a screen passes to loadBanner, so the screen's ad slot stays blank;
 * reload does nothing.
 */
package com.velrira.djhouseremixoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no banner is loaded and the ad
 * container is left empty.
 */
public class AdManager {
    static void loadBanner(Activity activity, LinearLayout container) {
        // A null container is skipped.
        if (container != null) {
            container.removeAllViews();
        }
    }

    static void reload() {
    }
}
