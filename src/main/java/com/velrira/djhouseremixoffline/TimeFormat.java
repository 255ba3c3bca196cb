/*
 * Negative times count as 0. Minutes do not roll over into hours, so 3723000 shows as 62:03.
 */
package com.velrira.djhouseremixoffline;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as m:ss, for example 0 as 0:00 and 83000 as 1:23.
 */
public class TimeFormat {
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
