/*
 * Resolves theme attributes through the context's theme, following references. colorOf takes a
 * literal colour value as is. For a colour resource it takes the default colour of its state list.
 * It falls back when the attribute is unresolved or gives neither. The public methods only choose
 * the attribute and the fallback, and a theme wrapped with wrapTheme can be passed to any of them.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /**
     * The colour a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        return colorOf(context, attr, 0);
    }

    /**
     * The resource (such as a style) a theme attribute points to, or 0 when it is not set.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns a new context whose theme is the given style applied over the context's own.
     */
    static Context wrapTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The main text and icon colour of a (themed) context.
     */
    static int getIconColor(Context context) {
        // The fallback is 0, the same as for resolveColor.
        return colorOf(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a (themed) context, or the given colour when it has none.
     */
    static int getDimmedColor(Context context, int color) {
        return colorOf(context, android.R.attr.textColorSecondary, color);
    }

    private static int colorOf(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // Values stored inline as ARGB or RGB of any width fall in this range.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Handles an attribute that points to a colour or selector resource, such as a text
        // colour. The state list's default colour is returned.
        return value.resourceId != 0
                ? AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor() : fallback;
    }
}
