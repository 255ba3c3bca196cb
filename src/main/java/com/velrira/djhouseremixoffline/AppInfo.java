/*
 * Gives the app's label for share texts, resolving getLabelId's resource id when it is set.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;

/**
 * The app's label, used where a share text has no track to name.
 */
public class AppInfo {
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        // labelRes is 0 when the label is not a string resource, so the package manager loads the
        // label text instead.
        return labelId > 0 ? context.getString(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
