/*
 * Thin wrappers over android.util.Log with the caller's tag: log writes at verbose level, debug at
 * debug level and info at info level.
 */
package com.calsator.libs.util;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
