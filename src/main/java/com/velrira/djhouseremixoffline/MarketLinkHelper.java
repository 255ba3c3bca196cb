/*
 * Static helpers that map a Play-style sublink into the form the target store understands and open
 * store links. openLink tries the store link first and then the web link, and falls back to a
 * toast when neither opens. Only store decides which store the build targets.
 */
package com.velrira.djhouseremixoffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The store this build targets and the links into it, for Market207834.
 */
public class MarketLinkHelper {
    static final String GOOGLE_PLAY = "google_play";
    static final String AMAZON = "amazon";
    static final String OTHER = "other";

    /**
     * The store this build targets; a build for another store sets it.
     */
    static String store = GOOGLE_PLAY;

    static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    static boolean isOtherStore() {
        return OTHER.equals(store);
    }

    /**
     * Amazon's form of a Play "details?id=package" sublink ("android?p=package"); empty when the
     * sublink names no app.
     */
    static String getAmazonId(String sublink) {
        String prefix = "details?id=";
        // For example, "details?id=com.example.app" becomes "android?p=com.example.app", while
        // "details?id=" alone or a null sublink gives "".
        return sublink != null && sublink.startsWith(prefix) && sublink.length() > prefix.length()
                ? "android?p=" + sublink.substring(prefix.length()) : "";
    }

    /**
     * Another store has no form of a Play sublink, so only a full link (one with a scheme) is
     * used; null when the sublink is not one.
     */
    static String getOtherStoreId(Context context, String sublink) {
        return sublink != null && Uri.parse(sublink).getScheme() != null ? sublink : null;
    }

    /**
     * Opens the store link, or the web link when no app handles the store link; a toast says so
     * when neither opens.
     */
    static void openLink(Context context, String marketUri, String httpUri) {
        // Short-circuits, so the web link is tried only when the store link found no activity to
        // handle it.
        if (!view(context, marketUri) && !view(context, httpUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context other than an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing handler counts as failure. Any other exception from startActivity
            // propagates.
            return false;
        }
    }
}
