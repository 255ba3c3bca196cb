package com.velrira.djhouseremixoffline;

import android.content.Context;

/**
 * SKELETON (issue 8 completes it).
 */
public class MarketLinkHelper {
    static boolean isAmazonStore() { return false; }

    static String getAmazonId(String sublink) { return ""; }

    static boolean isOtherStore() { return false; }

    static String getOtherStoreId(Context context, String sublink) { return null; }

    static void openLink(Context context, String primaryUri, String fallbackHttpUri) { }
}
