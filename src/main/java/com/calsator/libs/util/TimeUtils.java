/*
 * Formats whole seconds as unbounded minutes and seconds, e.g. 125 gives "02:05" and 3725 gives
 * "62:05".
 */
package com.calsator.libs.util;

import java.util.Locale;

public class TimeUtils {
    /** Seconds as "mm:ss". */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
