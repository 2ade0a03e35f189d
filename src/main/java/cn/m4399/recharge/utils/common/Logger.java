/*
 * Sends every message to the Android log under one tag, at the level the method name gives. format
 * applies String.format only when arguments are passed.
 */
package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * The SDKs' log: a message, or a format with its arguments.
 */
public class Logger {
    private static final String TAG = "m4399SDK";

    public static void debug(Object msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void info(Object msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void warn(Object msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(Object msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void verbose(Object msg, Object... args) {
        Log.v(TAG, format(msg, args));
    }

    private static String format(Object msg, Object... args) {
        String text = String.valueOf(msg);
        // Without arguments the text is logged as is, so a literal % does not break it; a null msg
        // logs as "null".
        return args.length == 0 ? text : String.format(text, args);
    }
}
