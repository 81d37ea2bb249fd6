/*
 * Thin static wrapper over android.util.Log that passes the caller's tag through unchanged; the
 * private constructor keeps the class from being instantiated.
 */
package com.obsaria.sdk;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log under the caller's tag.
 */
public final class Logger {

    private Logger() {

    }

    /**
     * log writes at verbose level, while debug, info and error map to the matching Log levels.
     */
    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
